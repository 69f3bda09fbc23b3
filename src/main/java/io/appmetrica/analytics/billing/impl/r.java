package io.appmetrica.analytics.billing.impl;

import io.appmetrica.analytics.protobuf.nano.CodedInputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.CodedOutputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.InternalNano;
import io.appmetrica.analytics.protobuf.nano.InvalidProtocolBufferNanoException;
import io.appmetrica.analytics.protobuf.nano.MessageNano;
import io.appmetrica.analytics.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class r extends MessageNano {

    public static volatile r[] c;

    public int a;
    public int b;

    public static r[] b() {
        if (c == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (c == null) {
                    c = new r[0];
                }
            }
        }
        return c;
    }

    public r() {
        a();
    }

    public final r a() {
        a = 86400;
        b = 86400;
        cachedSize = -1;
        return this;
    }

    @Override
    public final int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (a != 86400) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, a);
        }
        if (b != 86400) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, b);
        }
        return size;
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (a != 86400) {
            output.writeInt32(1, a);
        }
        if (b != 86400) {
            output.writeInt32(2, b);
        }
        super.writeTo(output);
    }

    @Override
    public final r mergeFrom(CodedInputByteBufferNano input) throws IOException {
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
                    a = input.readInt32();
                    break;
                }
                case 16: {
                    b = input.readInt32();
                    break;
                }
            }
        }
    }

    public static r b(CodedInputByteBufferNano input)
            throws IOException {
        return new r().mergeFrom(input);
    }

    public static r a(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new r(), data);
    }
}
