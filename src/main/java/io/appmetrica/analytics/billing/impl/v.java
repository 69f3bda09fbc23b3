/*
 * Holds an unsigned 32-bit value and a small enumerated int as protobuf fields 1 and 2, both
 * defaulting to zero and omitted from output while zero. The constants c through g name the five
 * values 0 to 4 that mergeFrom accepts for field 2. u and w each embed this type as their field 2.
 */
package io.appmetrica.analytics.billing.impl;

import io.appmetrica.analytics.protobuf.nano.CodedInputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.CodedOutputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.InternalNano;
import io.appmetrica.analytics.protobuf.nano.InvalidProtocolBufferNanoException;
import io.appmetrica.analytics.protobuf.nano.MessageNano;
import io.appmetrica.analytics.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class v extends MessageNano {
    public static final int c = 0;
    public static final int d = 1;
    public static final int e = 2;
    public static final int f = 3;
    public static final int g = 4;

    public static volatile v[] h;

    public int a;
    /**
     * Meant to hold one of c through g; writeTo sends any nonzero value set here as a signed
     * int32, so only decoding restricts the range.
     */
    public int b;

    public static v[] b() {
        if (h == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (h == null) {
                    h = new v[0];
                }
            }
        }
        return h;
    }

    public v() {
        a();
    }

    public final v a() {
        a = 0;
        b = 0;
        cachedSize = -1;
        return this;
    }

    @Override
    public final int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (a != 0) {
            size += CodedOutputByteBufferNano.computeUInt32Size(1, a);
        }
        if (b != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, b);
        }
        return size;
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (a != 0) {
            output.writeUInt32(1, a);
        }
        if (b != 0) {
            output.writeInt32(2, b);
        }
        super.writeTo(output);
    }

    @Override
    public final v mergeFrom(CodedInputByteBufferNano input) throws IOException {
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
                    a = input.readUInt32();
                    break;
                }
                // Tag 16 is field 2 with varint wire type (2 << 3 | 0).
                case 16: {
                    int value = input.readInt32();
                    // Only 0 to 4 are stored; a decoded 7, for example, is skipped and b keeps
                    // whatever it held before, zero on a fresh instance.
                    switch (value) {
                        case 0: // Fall-through
                        case 1: // Fall-through
                        case 2: // Fall-through
                        case 3: // Fall-through
                        case 4:
                            b = value;
                            break;
                        default:
                            break;
                    }

                    break;
                }
            }
        }
    }

    /**
     * Parses from a stream into a fresh instance, reading until the input yields tag 0 or parsing
     * stops.
     */
    public static v b(CodedInputByteBufferNano input)
            throws IOException {
        return new v().mergeFrom(input);
    }

    public static v a(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new v(), data);
    }
}
