/*
 * Numbers structural type mirrors at construction, hands out codes on request while marking each
 * one used, and writes the used ones as JSON. Structural mirrors are sorted and coded
 * consecutively from FIRST_STRUCTURAL_TYPE_CODE, while primitive mirrors take fixed codes by their
 * nature. Because lookups change the used flags, list or serialize the used codes only after every
 * lookup is done.
 */
package com.e1c.g5.datalayer.serialization

import com.e1c.g5.datalayer.serialization.impl.FIRST_STRUCTURAL_TYPE_CODE
import com.e1c.g5.datalayer.serialization.impl.PRIMITIVE_TYPE_MIRROR_CODES
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.UnknownTypeMirror
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonGenerator
import java.io.OutputStream

/**
 * Обеспечивает доступ к кодам сериализации типов данных.
 */
class SerializationTypeMirrorRegistry(typeMirrors: Collection<TypeMirror>) {

    private data class TypeMirrorInfo(val code: Int, var used: Boolean = false)

    /**
     * Non-structural mirrors are dropped here, so with three sorted structural mirrors the codes
     * are FIRST_STRUCTURAL_TYPE_CODE, plus one and plus two, kept in that key order.
     */
    private val structuralTypeCodes: Map<StructuralTypeMirror, TypeMirrorInfo> = typeMirrors
        .asSequence()
        .filterIsInstance<StructuralTypeMirror>()
        .sorted()
        .mapIndexed { index, typeMirror -> typeMirror to TypeMirrorInfo(FIRST_STRUCTURAL_TYPE_CODE + index) }
        .toMap()

    fun getTypeMirrorCode(typeMirror: TypeMirror): Int {
        return when (typeMirror) {
            is PrimitiveTypeMirror -> PRIMITIVE_TYPE_MIRROR_CODES.getValue(typeMirror.nature)
            is StructuralTypeMirror -> {
                // Throws if this structural mirror was not passed to the constructor.
                val info = structuralTypeCodes.getValue(typeMirror)
                info.used = true
                info.code
            }
            is UnknownTypeMirror -> error("Attempt to get unknown type's code")
        }
    }

    /**
     * Returns only codes requested so far, in ascending code order.
     */
    fun getUsedCodes(): List<TypeMirrorCode> = structuralTypeCodes.asSequence()
        .filter { it.value.used }
        .map { TypeMirrorCode(typeMirror = it.key, code = it.value.code) }
        .toList()

    fun getAllCodes(): List<TypeMirrorCode> = structuralTypeCodes.asSequence()
        .map { TypeMirrorCode(typeMirror = it.key, code = it.value.code) }
        .toList()

    fun serializeUsedCodes(stream: OutputStream) {
        // With AUTO_CLOSE_TARGET off, closing the generator flushes output but leaves the caller's
        // stream open.
        JsonFactory().createGenerator(stream).use { jsonGenerator ->
            jsonGenerator.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
            jsonGenerator.prettyPrinter = TypeCodesPrettyPrinter()
            jsonGenerator.serializeTypeMirrorCodes(getUsedCodes())
        }
    }
}

/**
 * Writes one flat array that alternates each code with its hostTypeId, such as [5, "id1", 6,
 * "id2"].
 */
internal fun JsonGenerator.serializeTypeMirrorCodes(typeMirrorCodes: Collection<TypeMirrorCode>) {
    writeStartArray()
    typeMirrorCodes.forEach { (typeMirror, code) ->
        writeNumber(code)
        writeString(typeMirror.hostTypeId)
    }
    writeEndArray()
}
