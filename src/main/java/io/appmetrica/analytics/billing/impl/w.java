/*
 * Combines a flag with optional nested v and u messages as protobuf fields 1 to 3. a() clears
 * everything to false and null, only a true flag and non-null messages reach the output, and
 * mergeFrom creates each nested instance the first time its tag appears. The byte[] parser
 * a(byte[]) and the stream parser b(...) both run mergeFrom on a new instance.
 */
package io.appmetrica.analytics.billing.impl;

import io.appmetrica.analytics.protobuf.nano.CodedInputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.CodedOutputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.InternalNano;
import io.appmetrica.analytics.protobuf.nano.InvalidProtocolBufferNanoException;
import io.appmetrica.analytics.protobuf.nano.MessageNano;
import io.appmetrica.analytics.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class w extends MessageNano {
    /**
     * Shared empty w[] made on the first b() call; the second null check inside the lock stops two
     * threads from each creating one.
     */
    public static volatile w[] d;

    public boolean a;
    public v b;
    public u c;

    public static w[] b() {
        if (d == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (d == null) {
                    d = new w[0];
                }
            }
        }
        return d;
    }

    public w() {
        a();
    }

    public final w a() {
        a = false;
        b = null;
        c = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public final int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // False is the default and is left out, so a true flag costs 2 bytes, one for tag 8 and
        // one for the value 1.
        if (a) {
            size += CodedOutputByteBufferNano.computeBoolSize(1, a);
        }
        // A nested message costs its tag, a length prefix and its own serialized size, which
        // counts only v's nonzero fields.
        if (b != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, b);
        }
        if (c != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, c);
        }
        return size;
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (a) {
            output.writeBool(1, a);
        }
        if (b != null) {
            output.writeMessage(2, b);
        }
        if (c != null) {
            output.writeMessage(3, c);
        }
        super.writeTo(output);
    }

    @Override
    public final w mergeFrom(CodedInputByteBufferNano input) throws IOException {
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
                case 18: {
                    if (b == null) {
                        b = new v();
                    }
                    input.readMessage(b);
                    break;
                }
                // Tag 26 is field 3, length-delimited (3 << 3 | 2); a null c is replaced by a new
                // u before readMessage merges into it.
                case 26: {
                    if (c == null) {
                        c = new u();
                    }
                    input.readMessage(c);
                    break;
                }
            }
        }
    }

    public static w b(CodedInputByteBufferNano input)
            throws IOException {
        return new w().mergeFrom(input);
    }

    public static w a(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new w(), data);
    }
}
