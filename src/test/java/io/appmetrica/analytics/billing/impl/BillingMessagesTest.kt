/*
 * Round-trips nano-protobuf messages through MessageNano.toByteArray and each class's static parse
 * method. The tests check defaults, nested messages and byte fields, and that unknown fields and
 * values are ignored.
 */
package io.appmetrica.analytics.billing.impl

import io.appmetrica.analytics.protobuf.nano.CodedOutputByteBufferNano
import io.appmetrica.analytics.protobuf.nano.MessageNano
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BillingMessagesTest {
    @Test fun sKeepsItsTrueDefaultOffTheWireAndReadsNestedR() {
        // An all-default message must encode to zero bytes while parsing empty input must still
        // give a as true, so that default has to come from parsing, not from the wire.
        assertEquals(0, MessageNano.toByteArray(s()).size)
        assertTrue(s.a(ByteArray(0)).a)
        val message = s().apply { a = false; b = r().apply { a = 3600; b = 86400 } }
        val back = s.a(MessageNano.toByteArray(message))
        assertFalse(back.a)
        assertEquals(3600, back.b.a)
        assertEquals(86400, back.b.b)
    }

    @Test fun wReadsBackNestedVAndU() {
        val message = w().apply {
            a = true
            b = v().apply { a = 7; b = v.g }
            c = u().apply { a = -5L; b = v().apply { b = v.e }; c = 12; d = byteArrayOf(1, 2, 3) }
        }
        val back = w.a(MessageNano.toByteArray(message))
        assertTrue(back.a)
        assertEquals(7, back.b.a)
        assertEquals(v.g, back.b.b)
        assertEquals(-5L, back.c.a)
        assertEquals(v.e, back.c.b.b)
        assertEquals(12, back.c.c)
        assertArrayEquals(byteArrayOf(1, 2, 3), back.c.d)
        val bytes = t().apply { a = byteArrayOf(9); b = byteArrayOf(8, 7) }
        val tBack = t.a(MessageNano.toByteArray(bytes))
        assertArrayEquals(byteArrayOf(9), tBack.a)
        assertArrayEquals(byteArrayOf(8, 7), tBack.b)
    }

    @Test fun unknownFieldsAndEnumValuesAreSkipped() {
        val buffer = ByteArray(32)
        val out = CodedOutputByteBufferNano.newInstance(buffer)
        out.writeString(9, "ignored")
        out.writeUInt32(1, 4)
        out.writeInt32(2, 99)
        // Field 9 is unknown and must be skipped, field 1 must read back as 4, and the 99 in field
        // 2 is expected to come back as 0; the buffer is cut to the bytes actually written.
        val parsed = v.a(buffer.copyOf(buffer.size - out.spaceLeft()))
        assertEquals(4, parsed.a)
        assertEquals(0, parsed.b)
        assertNull(u.a(ByteArray(0)).b)
    }
}
