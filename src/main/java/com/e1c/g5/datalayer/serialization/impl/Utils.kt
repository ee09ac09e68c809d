package com.e1c.g5.datalayer.serialization.impl

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import java.util.EnumMap

/** Number of nanoseconds per millisecond. */
internal const val NANOS_PER_MILLISECOND: Int = 1_000_000

/**
 * Mapping from [PrimitiveTypeNature] to type mirror code.
 */
internal val PRIMITIVE_TYPE_MIRROR_CODES: Map<PrimitiveTypeNature, Int> = EnumMap(
    mapOf(
        PrimitiveTypeNature.Null to 0,
        PrimitiveTypeNature.Undefined to 1,
        PrimitiveTypeNature.Boolean to 2,
        PrimitiveTypeNature.Decimal to 3,
        PrimitiveTypeNature.LocalDateTime to 4,
        PrimitiveTypeNature.Instant to 5,
        PrimitiveTypeNature.String to 6,
        PrimitiveTypeNature.Binary to 7,
        PrimitiveTypeNature.Type to 8,
        PrimitiveTypeNature.Uuid to 9,
        PrimitiveTypeNature.V8ReferenceId to 10,
        PrimitiveTypeNature.LocalDate to 11,
        PrimitiveTypeNature.LocalTime to 12,
        PrimitiveTypeNature.Duration to 13,
    )
)

/** Primitive type mirrors, indexed by type code. */
internal val PRIMITIVE_TYPE_MIRRORS_BY_CODE: List<PrimitiveTypeNature> = listOf(
    PrimitiveTypeNature.Null,
    PrimitiveTypeNature.Undefined,
    PrimitiveTypeNature.Boolean,
    PrimitiveTypeNature.Decimal,
    PrimitiveTypeNature.LocalDateTime,
    PrimitiveTypeNature.Instant,
    PrimitiveTypeNature.String,
    PrimitiveTypeNature.Binary,
    PrimitiveTypeNature.Type,
    PrimitiveTypeNature.Uuid,
    PrimitiveTypeNature.V8ReferenceId,
    PrimitiveTypeNature.LocalDate,
    PrimitiveTypeNature.LocalTime,
    PrimitiveTypeNature.Duration,
)

/** First structural type code. */
internal const val FIRST_STRUCTURAL_TYPE_CODE: Int = 100

/** Get main type mirror value for nullable value type domains. */
internal fun getMainTypeMirror(typeMap: PrimitiveTypeMap, typeDomain: TypeMirrorDomain): TypeMirror? = when {
    // A domain of exactly one type returns that type whether or not it is nullable.
    typeDomain.typeSet.size == 1 -> typeDomain.typeSet.single()
    // With more than two types there is no single main type to pick, so the result is null.
    typeDomain.typeSet.size > 2 -> null
    // From here on the domain holds exactly two types. If one of them is null, the other one is
    // the main type.
    typeDomain.contains(typeMap.null_) -> typeDomain.typeSet.single { it != typeMap.null_ }
    // The Undefined check on the map comes first so that typeMap.undefined is only read when the
    // map has that type. The other type is then the main type, and single() throws unless exactly
    // one type remains after filtering.
    PrimitiveTypeNature.Undefined in typeMap.types && typeDomain.contains(typeMap.undefined) ->
        typeDomain.typeSet.filter { it != typeMap.undefined }.single()
    else -> null
}
