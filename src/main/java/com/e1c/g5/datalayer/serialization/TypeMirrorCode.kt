/*
 * Pairs a structural type mirror with its assigned integer serialization code.
 */
package com.e1c.g5.datalayer.serialization

import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror

data class TypeMirrorCode(
    val typeMirror: StructuralTypeMirror,
    val code: Int,
)
