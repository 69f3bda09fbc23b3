/*
 * Groups a 64-bit integer, an optional nested v, an unsigned 32-bit value and a byte array as
 * protobuf fields 1 to 4, serialized through the nano runtime. The defaults set by a() are zero,
 * null, zero and the shared empty array, and each field is written only when it differs from its
 * default, in field order. mergeFrom decodes fields in any order, overwriting scalars and bytes
 * and merging into an existing v. w embeds this type as its field 3.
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

public final class u extends MessageNano {

    public static volatile u[] e;

    /**
     * Written as a signed int64 varint; a value of 5 takes one tag byte and one data byte, while
     * any negative value takes ten data bytes.
     */
    public long a;
    public v b;
    /**
     * Encoded as uint32, so a negative int is written as its unsigned bit pattern and read back to
     * the same int.
     */
    public int c;
    public byte[] d;

    public static u[] b() {
        if (e == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (e == null) {
                    e = new u[0];
                }
            }
        }
        return e;
    }

    public u() {
        a();
    }

    public final u a() {
        a = 0L;
        b = null;
        c = 0;
        d = WireFormatNano.EMPTY_BYTES;
        // Marks the cached size as unknown so the next size request recomputes it after the reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public final int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (a != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(1, a);
        }
        if (b != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, b);
        }
        if (c != 0) {
            size += CodedOutputByteBufferNano.computeUInt32Size(3, c);
        }
        if (!Arrays.equals(d, WireFormatNano.EMPTY_BYTES)) {
            size += CodedOutputByteBufferNano.computeBytesSize(4, d);
        }
        return size;
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (a != 0L) {
            output.writeInt64(1, a);
        }
        if (b != null) {
            output.writeMessage(2, b);
        }
        if (c != 0) {
            output.writeUInt32(3, c);
        }
        if (!Arrays.equals(d, WireFormatNano.EMPTY_BYTES)) {
            output.writeBytes(4, d);
        }
        super.writeTo(output);
    }

    @Override
    public final u mergeFrom(CodedInputByteBufferNano input) throws IOException {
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
                    a = input.readInt64();
                    break;
                }
                // An existing b is kept and merged into, so a second field-2 entry updates only
                // the v fields it carries.
                case 18: {
                    if (b == null) {
                        b = new v();
                    }
                    input.readMessage(b);
                    break;
                }
                case 24: {
                    c = input.readUInt32();
                    break;
                }
                // Tag 34 is field 4, length-delimited (4 << 3 | 2); the array read replaces d
                // outright.
                case 34: {
                    d = input.readBytes();
                    break;
                }
            }
        }
    }

    public static u b(CodedInputByteBufferNano input)
            throws IOException {
        return new u().mergeFrom(input);
    }

    public static u a(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new u(), data);
    }
}
