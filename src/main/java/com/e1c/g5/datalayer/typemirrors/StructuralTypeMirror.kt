package com.e1c.g5.datalayer.typemirrors

/**
 * Mirror of a structural type, known to the host by [hostTypeId]. Mirrors are ordered by
 * [hostTypeId].
 */
sealed class StructuralTypeMirror(val hostTypeId: String) : TypeMirror(), Comparable<StructuralTypeMirror> {

    /**
     * Order looks at the id only, while equality stays identity, so two mirrors with one id
     * compare as 0 yet are not equal.
     */
    override fun compareTo(other: StructuralTypeMirror): Int = hostTypeId.compareTo(other.hostTypeId)

    override fun toString(): String = hostTypeId

    class Anonymous(hostTypeId: String) : StructuralTypeMirror(hostTypeId)

    /**
     * A named type whose values hold one value per field, in field order.
     */
    class Named(hostTypeId: String, val fields: List<StructuralTypeField>) : StructuralTypeMirror(hostTypeId) {

        /**
         * When the only field has a one-type domain and that type is primitive, that field; when
         * that type is a named type with a terminal field, that type's terminal field; else null.
         */
        val terminalSinglePrimitiveTypeField: StructuralTypeField?
            get() {
                // No fields or several fields give null.
                val field = fields.singleOrNull() ?: return null
                // A domain of several types or an Anonymous type gives null; e.g. WrappedCode
                // resolves through Code to Code's String field.
                return when (val typeMirror = field.typeDomain.typeSet.singleOrNull()) {
                    is PrimitiveTypeMirror -> field
                    is Named -> typeMirror.terminalSinglePrimitiveTypeField
                    else -> null
                }
            }
    }
}

class StructuralTypeField(val typeDomain: TypeMirrorDomain)
