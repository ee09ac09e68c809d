package com.e1c.g5.datalayer.typemirrors.basevalues

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.UnknownTypeMirror
import com.e1c.g5.datalayer.typemirrors.V8ReferenceId
import com.e1c.g5rt.bytes.ByteString
import java.math.BigDecimal
import java.util.UUID
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

/** The value of the Undefined type. */
data object BaseUndefinedValue

/**
 * A value of a named type: [data] holds one value per field, in field order.
 */
data class StructuralValue(
    val typeMap: PrimitiveTypeMap,
    val type: StructuralTypeMirror.Named,
    val data: List<Any?>,
) {
    /**
     * E.g. "Code[A-1]": the type prints as its hostTypeId, then the list.
     */
    override fun toString(): String = "$type$data"
}

/**
 * The mirror of a runtime value; [UnknownTypeMirror] for a value of no known type or of a
 * primitive type the map does not hold.
 */
fun getTypeMirror(typeMap: PrimitiveTypeMap, value: Any?): TypeMirror {
    // Any TypeMirror taken as a value, structural ones too, counts as a Type value; Short or Byte
    // fall to the else branch.
    val nature = when (value) {
        null -> PrimitiveTypeNature.Null
        BaseUndefinedValue -> PrimitiveTypeNature.Undefined
        is Boolean -> PrimitiveTypeNature.Boolean
        is BigDecimal -> PrimitiveTypeNature.Decimal
        is Duration -> PrimitiveTypeNature.Duration
        is LocalDate -> PrimitiveTypeNature.LocalDate
        is LocalTime -> PrimitiveTypeNature.LocalTime
        is LocalDateTime -> PrimitiveTypeNature.LocalDateTime
        is Instant -> PrimitiveTypeNature.Instant
        is String -> PrimitiveTypeNature.String
        is ByteString -> PrimitiveTypeNature.Binary
        is TypeMirror -> PrimitiveTypeNature.Type
        is UUID -> PrimitiveTypeNature.Uuid
        is V8ReferenceId -> PrimitiveTypeNature.V8ReferenceId
        is Int -> PrimitiveTypeNature.Integer
        is Long -> PrimitiveTypeNature.Long
        is StructuralValue -> return value.type
        else -> return UnknownTypeMirror
    }
    // A nature the map lacks gives UnknownTypeMirror rather than throwing, e.g. a Long under a map
    // without Long.
    return typeMap.types[nature] ?: UnknownTypeMirror
}
