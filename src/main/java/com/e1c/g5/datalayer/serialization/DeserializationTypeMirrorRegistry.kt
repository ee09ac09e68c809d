package com.e1c.g5.datalayer.serialization

import com.e1c.g5.datalayer.serialization.impl.FIRST_STRUCTURAL_TYPE_CODE
import com.e1c.g5.datalayer.serialization.impl.PRIMITIVE_TYPE_MIRRORS_BY_CODE
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.TypeMirror

/**
 * Gives the type mirrors of serialization codes: primitive codes through the type map, structural
 * codes through the codes the writer used.
 */
class DeserializationTypeMirrorRegistry(
    private val typeMap: PrimitiveTypeMap,
    typeMirrorCodes: Collection<TypeMirrorCode>,
) {

    /**
     * A code listed twice keeps its last mirror, because associate lets later pairs win.
     */
    private val structuralTypeMirrors = typeMirrorCodes.associate { it.code to it.typeMirror }

    /**
     * Throws for a code that is neither a primitive type's of the map nor one of the given codes.
     */
    fun getTypeMirror(typeCode: Int): TypeMirror {
        // Primitive and structural codes are told apart by range only, so a structural code below
        // FIRST_STRUCTURAL_TYPE_CODE would never be found.
        val typeMirror = if (typeCode < FIRST_STRUCTURAL_TYPE_CODE) {
            // A code past the table, a negative one, or a nature the map lacks gives null and so
            // the throw below.
            PRIMITIVE_TYPE_MIRRORS_BY_CODE.getOrNull(typeCode)?.let { typeMap.types[it] }
        } else {
            structuralTypeMirrors[typeCode]
        }
        return requireNotNull(typeMirror) { "Unknown type code $typeCode" }
    }
}
