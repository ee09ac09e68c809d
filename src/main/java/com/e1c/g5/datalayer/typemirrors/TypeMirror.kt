package com.e1c.g5.datalayer.typemirrors

import java.util.UUID

/**
 * Describes a type of the data layer: a primitive type, a structural type, or a type that is not
 * known to the data layer.
 */
sealed class TypeMirror

/**
 * The mirror of a value whose type the data layer does not know.
 */
data object UnknownTypeMirror : TypeMirror()

/**
 * The set of types a value may have.
 */
data class TypeMirrorDomain(val typeSet: Set<TypeMirror>) {
    /**
     * Structural mirrors match by identity, primitive ones by their singleton object.
     */
    operator fun contains(typeMirror: TypeMirror): Boolean = typeMirror in typeSet
}

/**
 * A data class, so two ids over equal UUIDs are equal.
 */
data class V8ReferenceId(val data: UUID)
