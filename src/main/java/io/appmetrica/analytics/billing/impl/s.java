/*
 * Holds a flag and an optional nested r message and converts them to and from the protobuf wire
 * format through the nano runtime. a() sets the defaults, computeSerializedSize and writeTo emit
 * only fields that differ from those defaults, and mergeFrom reads tags until the input ends, so a
 * field left at its default reads back unchanged after a round trip. The static parsers start from
 * a freshly reset instance.
 */
package io.appmetrica.analytics.billing.impl;

import io.appmetrica.analytics.protobuf.nano.CodedInputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.CodedOutputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.InternalNano;
import io.appmetrica.analytics.protobuf.nano.InvalidProtocolBufferNanoException;
import io.appmetrica.analytics.protobuf.nano.MessageNano;
import io.appmetrica.analytics.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class s extends MessageNano {
    /**
     * Shared zero-length array, created once by b() and then reused so callers needing an empty
     * s[] don't allocate; volatile so the double-checked locking in b() publishes it.
     */
    public static volatile s[] c;

    public boolean a;
    public r b;

    public static s[] b() {
        if (c == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (c == null) {
                    c = new s[0];
                }
            }
        }
        return c;
    }

    public s() {
        a();
    }

    public final s a() {
        a = true;
        b = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public final int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // The flag defaults to true, so only false is written; an absent field 1 decodes as true.
        if (!a) {
            size += CodedOutputByteBufferNano.computeBoolSize(1, a);
        }
        if (b != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, b);
        }
        return size;
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!a) {
            output.writeBool(1, a);
        }
        if (b != null) {
            output.writeMessage(2, b);
        }
        super.writeTo(output);
    }

    @Override
    public final s mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 8: {
                    a = input.readBool();
                    break;
                }
                // Tag 18 is field 2 with length-delimited wire type (2 << 3 | 2); an existing b is
                // merged into rather than replaced, so two occurrences combine their fields.
                case 18: {
                    if (b == null) {
                        b = new r();
                    }
                    input.readMessage(b);
                    break;
                }
            }
        }
    }

    public static s b(CodedInputByteBufferNano input)
            throws IOException {
        return new s().mergeFrom(input);
    }

    public static s a(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new s(), data);
    }
}
