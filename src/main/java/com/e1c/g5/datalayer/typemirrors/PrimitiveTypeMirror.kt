/*
 * Fixes the set of primitive type natures, gives each nature exactly one mirror object, and
 * gathers a chosen subset of those mirrors into a lookup by nature. Lookups go through that map. A
 * nature left out of it turns a value of that kind into UnknownTypeMirror in getTypeMirror, and a
 * missing Null or Undefined makes null_ or undefined throw.
 */
package com.e1c.g5.datalayer.typemirrors

/**
 * Natures of the primitive types.
 */
enum class PrimitiveTypeNature {
    Null,
    Undefined,
    Boolean,
    Decimal,
    LocalDateTime,
    Instant,
    String,
    Binary,
    Type,
    Uuid,
    V8ReferenceId,
    LocalDate,
    LocalTime,
    Duration,
    Integer,
    Long,
}

/**
 * Mirror of a primitive type, one kind for each [PrimitiveTypeNature].
 */
sealed class PrimitiveTypeMirror(val nature: PrimitiveTypeNature) : TypeMirror() {
    data object Null : PrimitiveTypeMirror(PrimitiveTypeNature.Null)
    data object Undefined : PrimitiveTypeMirror(PrimitiveTypeNature.Undefined)
    data object Boolean : PrimitiveTypeMirror(PrimitiveTypeNature.Boolean)
    data object Decimal : PrimitiveTypeMirror(PrimitiveTypeNature.Decimal)
    data object LocalDateTime : PrimitiveTypeMirror(PrimitiveTypeNature.LocalDateTime)
    data object Instant : PrimitiveTypeMirror(PrimitiveTypeNature.Instant)
    data object String : PrimitiveTypeMirror(PrimitiveTypeNature.String)
    data object Binary : PrimitiveTypeMirror(PrimitiveTypeNature.Binary)
    data object Type : PrimitiveTypeMirror(PrimitiveTypeNature.Type)
    data object Uuid : PrimitiveTypeMirror(PrimitiveTypeNature.Uuid)
    data object V8ReferenceId : PrimitiveTypeMirror(PrimitiveTypeNature.V8ReferenceId)
    data object LocalDate : PrimitiveTypeMirror(PrimitiveTypeNature.LocalDate)
    data object LocalTime : PrimitiveTypeMirror(PrimitiveTypeNature.LocalTime)
    data object Duration : PrimitiveTypeMirror(PrimitiveTypeNature.Duration)
    data object Integer : PrimitiveTypeMirror(PrimitiveTypeNature.Integer)
    data object Long : PrimitiveTypeMirror(PrimitiveTypeNature.Long)
}

/**
 * The primitive type mirrors in use, by nature. A map may hold fewer than all natures; [null_] and
 * [undefined] throw when the map lacks them.
 */
class PrimitiveTypeMap(typeMirrors: Collection<PrimitiveTypeMirror>) {
    /**
     * Keyed by each mirror's nature. Each nature has only one object, so a repeated mirror in the
     * input collapses to one entry, and an empty input gives an empty map.
     */
    val types: Map<PrimitiveTypeNature, PrimitiveTypeMirror> = typeMirrors.associateBy { it.nature }

    /**
     * getValue throws NoSuchElementException when the map was built without the Null mirror.
     */
    val null_: PrimitiveTypeMirror
        get() = types.getValue(PrimitiveTypeNature.Null)

    val undefined: PrimitiveTypeMirror
        get() = types.getValue(PrimitiveTypeNature.Undefined)
}
