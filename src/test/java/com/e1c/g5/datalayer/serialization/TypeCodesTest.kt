/*
 * Checks how SerializationTypeMirrorRegistry numbers mirrors and which numbers it reports. Asking
 * for a mirror's code is what marks it used, so the used list depends on the calls made before it,
 * while the full list covers every structural mirror given.
 */
package com.e1c.g5.datalayer.serialization

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.UnknownTypeMirror
import java.io.ByteArrayOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TypeCodesTest {

    private val a = StructuralTypeMirror.Named("a", emptyList())
    private val b = StructuralTypeMirror.Named("b", emptyList())
    private val c = StructuralTypeMirror.Named("c", emptyList())
    /**
     * The mirrors are given out of order and mixed with a primitive, so the test shows that
     * structural codes come from sorting by host type id.
     */
    private val registry = SerializationTypeMirrorRegistry(listOf(c, PrimitiveTypeMirror.String, a, b))

    @Test
    fun `structural codes follow sorted order from 100 and only used ones are written`() {
        assertEquals(6, registry.getTypeMirrorCode(PrimitiveTypeMirror.String))
        assertEquals(102, registry.getTypeMirrorCode(c))
        assertEquals(100, registry.getTypeMirrorCode(a))

        // b was never asked for, so it is missing here. The String lookup is absent too, since
        // only structural codes are listed.
        assertEquals(listOf(TypeMirrorCode(a, 100), TypeMirrorCode(c, 102)), registry.getUsedCodes())
        assertEquals(
            listOf(TypeMirrorCode(a, 100), TypeMirrorCode(b, 101), TypeMirrorCode(c, 102)),
            registry.getAllCodes(),
        )

        // The stream records close calls so the test can show that serializeUsedCodes leaves
        // closing to its caller.
        var closed = false
        val stream = object : ByteArrayOutputStream() {
            override fun close() {
                closed = true
            }
        }
        registry.serializeUsedCodes(stream)
        assertEquals("[100,\"a\",\n102,\"c\"]", stream.toString(Charsets.UTF_8))
        assertFalse(closed)
    }

    @Test
    fun `a mirror the registry was not given has no code`() {
        assertThrows<NoSuchElementException> {
            registry.getTypeMirrorCode(StructuralTypeMirror.Named("d", emptyList()))
        }
        assertThrows<IllegalStateException> { registry.getTypeMirrorCode(UnknownTypeMirror) }
    }
}
