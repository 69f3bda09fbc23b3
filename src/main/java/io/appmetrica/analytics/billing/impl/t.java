/*
 * Carries two byte arrays as protobuf fields 1 and 2, encoded as length-delimited bytes through
 * the nano runtime. Both start as the shared empty array from a(), size computation and writing
 * skip a field whose content is empty, and mergeFrom replaces each array with the last value the
 * input holds for it. computeSerializedSize and writeTo test the same conditions, and they must
 * stay in step so that the size reported for this message matches the bytes written.
 */
package io.appmetrica.analytics.billing.impl;

import io.appmetrica.analytics.protobuf.nano.CodedInputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.CodedOutputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.InternalNano;
import io.appmetrica.analytics.protobuf.nano.InvalidProtocolBufferNanoException;
import io.appmetrica.analytics.protobuf.nano.MessageNano;
import io.appmetrica.analytics.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Arrays;

public final class t extends MessageNano {

    public static volatile t[] c;

    public byte[] a;
    public byte[] b;

    public static t[] b() {
        if (c == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (c == null) {
                    c = new t[0];
                }
            }
        }
        return c;
    }

    public t() {
        a();
    }

    public final t a() {
        a = WireFormatNano.EMPTY_BYTES;
        b = WireFormatNano.EMPTY_BYTES;
        cachedSize = -1;
        return this;
    }

    @Override
    public final int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Arrays.equals compares content, so any zero-length array counts as the default and is
        // left out; a 3-byte a costs 1 tag byte, 1 length byte and 3 data bytes, 5 in all.
        if (!Arrays.equals(a, WireFormatNano.EMPTY_BYTES)) {
            size += CodedOutputByteBufferNano.computeBytesSize(1, a);
        }
        if (!Arrays.equals(b, WireFormatNano.EMPTY_BYTES)) {
            size += CodedOutputByteBufferNano.computeBytesSize(2, b);
        }
        return size;
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!Arrays.equals(a, WireFormatNano.EMPTY_BYTES)) {
            output.writeBytes(1, a);
        }
        if (!Arrays.equals(b, WireFormatNano.EMPTY_BYTES)) {
            output.writeBytes(2, b);
        }
        super.writeTo(output);
    }

    @Override
    public final t mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tags the switch doesn't name are skipped; when parseUnknownField returns false,
                // parsing stops and returns what was read so far.
                default: {
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                // Tag 10 is field 1 with length-delimited wire type (1 << 3 | 2).
                case 10: {
                    a = input.readBytes();
                    break;
                }
                case 18: {
                    b = input.readBytes();
                    break;
                }
            }
        }
    }

    public static t b(CodedInputByteBufferNano input)
            throws IOException {
        return new t().mergeFrom(input);
    }

    public static t a(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new t(), data);
    }
}
