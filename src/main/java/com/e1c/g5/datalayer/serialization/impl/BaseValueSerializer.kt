/*
 * Writes typed values to a Jackson JsonGenerator, using compact numeric or binary forms or, when
 * humanReadable is set, ISO strings and text. The entry point, serialize, finds the value's type
 * mirror, rejects it if it is outside the declared domain, and wraps it as [typeCode, value] when
 * getMainTypeMirror finds no main type. serializeValue then dispatches on the mirror to the
 * per-type writers. Structural values call serialize again for each field, so nested fields get
 * the same domain check and wrapping. One UUID byte buffer is shared by every UUID write, so an
 * instance holds mutable state between calls.
 */
package com.e1c.g5.datalayer.serialization.impl

import com.e1c.g5.datalayer.misc.DO_SLOW_CHECK
import com.e1c.g5.datalayer.serialization.SerializationTypeMirrorRegistry
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.UnknownTypeMirror
import com.e1c.g5.datalayer.typemirrors.V8ReferenceId
import com.e1c.g5.datalayer.typemirrors.basevalues.StructuralValue
import com.e1c.g5.datalayer.typemirrors.basevalues.getTypeMirror
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.types.utils.DateTimeUtils
import com.e1c.g5rt.utils.common.LangAlias
import com.fasterxml.jackson.core.JsonGenerator
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.util.UUID
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

internal class BaseValueSerializer(
    private val typeMap: PrimitiveTypeMap,
    private val serializationRegistry: SerializationTypeMirrorRegistry,
    private val humanReadable: Boolean
) {

    /**
     * Holds the two longs of a UUID; it is cleared and refilled on each binary UUID write, and
     * array() returns the backing array, so all 16 bytes are emitted.
     */
    private val uuidSerializationBuffer = ByteBuffer.wrap(ByteArray(16) { 0 })

    /**
     * When a main type exists, no type code is written, so the reader needs the domain to decode;
     * otherwise a value is written as [code, value], e.g. [code, "abc"] for a string.
     */
    fun serialize(
        generator: JsonGenerator,
        containerTypeDomain: TypeMirrorDomain,
        value: Any?
    ): Unit = when (val tm = getTypeMirror(typeMap, value)) {
        !in containerTypeDomain -> {
            throw IllegalArgumentException(
                "Not declared type $tm, declared only $containerTypeDomain",
            )
        }
        else -> {
            val mainTypeMirror = getMainTypeMirror(typeMap, containerTypeDomain)
            when (mainTypeMirror) {
                null -> {
                    // No single main type: wrap as [typeCode, value]
                    generator.writeStartArray()
                    generator.writeNumber(serializationRegistry.getTypeMirrorCode(tm))
                }
                else -> check(mainTypeMirror == tm || tm == typeMap.null_ || tm == typeMap.undefined)
            }
            // The value goes between the start and end of the wrapper array, and the array is
            // closed only if it was opened above.
            serializeValue(generator, tm, value)
            if (mainTypeMirror == null) {
                generator.writeEndArray()
            } else Unit
        }
    }

    /**
     * Casts the value to the type the mirror names, so a value that does not match its mirror
     * fails with ClassCastException; Null and Undefined both come out as JSON null.
     */
    private fun serializeValue(
        generator: JsonGenerator,
        typeMirror: TypeMirror,
        value: Any?,
    ) {
        when (typeMirror) {
            is PrimitiveTypeMirror.Null -> generator.writeNull()
            is PrimitiveTypeMirror.Undefined -> generator.writeNull()
            is PrimitiveTypeMirror.Boolean -> generator.writeBoolean(value as Boolean)
            is PrimitiveTypeMirror.Decimal -> generator.writeNumber(value as BigDecimal)
            is PrimitiveTypeMirror.Duration -> writeDuration(generator, value as Duration)
            is PrimitiveTypeMirror.LocalDate -> writeLocalDate(generator, value as LocalDate)
            is PrimitiveTypeMirror.LocalTime -> writeLocalTime(generator, value as LocalTime)
            is PrimitiveTypeMirror.LocalDateTime -> writeLocalDateTime(generator, value as LocalDateTime)
            is PrimitiveTypeMirror.Instant -> writeInstant(generator, value as Instant)
            is PrimitiveTypeMirror.String -> generator.writeString(value as String)
            is PrimitiveTypeMirror.Binary -> writeByteString(generator, value as ByteString)
            is PrimitiveTypeMirror.Type -> writeTypeMirror(generator, value as TypeMirror)
            is PrimitiveTypeMirror.Uuid -> writeUuid(generator, value as UUID)
            is PrimitiveTypeMirror.V8ReferenceId -> writeV8ReferenceId(generator, value as V8ReferenceId)
            is PrimitiveTypeMirror.Integer -> generator.writeNumber(value as Int)
            is PrimitiveTypeMirror.Long -> generator.writeNumber(value as Long)
            is StructuralTypeMirror.Named -> writeStructural(generator, value as StructuralValue)
            is StructuralTypeMirror.Anonymous -> {
                throw IllegalArgumentException("Anonymous structural types serialization not implemented")
            }
            is UnknownTypeMirror -> {
                throw IllegalStateException("Attempt to serialize unknown type's value")
            }
        }
    }

    private fun writeLocalDateTime(generator: JsonGenerator, value: LocalDateTime) {
        when {
            humanReadable -> writeLocalDateTimeAsIso(generator, value)
            else -> {
                writeLocalDateTimeAsArray(generator, value)
            }
        }
    }

    /**
     * The array has three elements for midnight, six for a time with whole seconds, and seven when
     * the millisecond part is non-zero.
     */
    private fun writeLocalDateTimeAsArray(
        generator: JsonGenerator,
        value: LocalDateTime
    ) {
        // [YYYY,MM,DD], followed by hh,mm,ss[,ms] unless the time is midnight

        fun writeElements() {
            fun writeDate() {
                generator.run {
                    writeNumber(value.year)
                    writeNumber(value.monthValue)
                    writeNumber(value.dayOfMonth)
                }
            }

            writeDate()
            val localTime = value.toLocalTime()
            // A non-midnight time always writes hour, minute and second, even when some of them
            // are zero.
            if (localTime != LocalTime.MIDNIGHT) {
                fun writeTime() {
                    generator.run {
                        writeNumber(value.hour)
                        writeNumber(value.minute)
                        writeNumber(value.second)
                    }
                    // Integer division drops the remainder, so a sub-millisecond fraction rounds
                    // down and, if it rounds to zero, no seventh element is written.
                    val milli = value.nano / NANOS_PER_MILLISECOND
                    if (milli != 0) {
                        generator.writeNumber(milli)
                    }
                }

                writeTime()
            }
        }

        generator.writeStartArray()
        writeElements()
        generator.writeEndArray()
    }

    private fun writeLocalDateTimeAsIso(
        generator: JsonGenerator,
        value: LocalDateTime
    ) {
        val isoString = value.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        generator.writeString(isoString)
    }

    private fun writeInstant(generator: JsonGenerator, value: Instant) {
        when {
            humanReadable -> writeInstantIso(generator, value)
            else -> writeInstantDecimal(generator, value)
        }
    }

    private fun writeInstantIso(generator: JsonGenerator, value: Instant) {
        // The instant is shifted to UTC and printed with no offset or zone suffix.
        val localDateTime = LocalDateTime.ofInstant(value, ZoneOffset.UTC)
        writeLocalDateTimeAsIso(generator, localDateTime)
    }

    /**
     * A whole-second instant is a bare number; otherwise [epochSecond, milli]. Instant.nano is
     * never negative, so milli is never negative, even before the epoch.
     */
    private fun writeInstantDecimal(generator: JsonGenerator, value: Instant) {
        val milli = value.nano / NANOS_PER_MILLISECOND
        if (milli != 0) {
            generator.writeStartArray()
        }
        generator.writeNumber(value.epochSecond)
        if (milli != 0) {
            generator.writeNumber(milli)
            generator.writeEndArray()
        }
    }

    private fun writeByteString(
        generator: JsonGenerator,
        value: ByteString,
    ) {
        // use closes the input stream even if writeBinary throws; the size argument tells Jackson
        // how many bytes to read from it.
        value.newInput().use { stream ->
            generator.writeBinary(stream, value.size())
        }
    }

    private fun writeTypeMirror(
        generator: JsonGenerator,
        value: TypeMirror,
    ) {
        // Uses the same registry code that serialize writes as the first element of a wrapper
        // array.
        generator.writeNumber(serializationRegistry.getTypeMirrorCode(value))
    }

    private fun writeUuid(
        generator: JsonGenerator,
        value: UUID,
    ) {
        when {
            humanReadable -> writeUuidHex(generator, value)
            else -> writeUuidBytes(generator, value)
        }
    }

    private fun writeUuidHex(
        generator: JsonGenerator,
        value: UUID,
    ) {
        generator.writeString(value.toString())
    }

    private fun writeUuidBytes(
        generator: JsonGenerator,
        value: UUID,
    ) {
        // clear resets the position to zero; without it the second write would overflow the
        // 16-byte buffer. ByteBuffer is big-endian by default, so the most significant bits come
        // first.
        uuidSerializationBuffer.clear()
        uuidSerializationBuffer.putLong(value.mostSignificantBits)
        uuidSerializationBuffer.putLong(value.leastSignificantBits)
        generator.writeBinary(uuidSerializationBuffer.array())
    }

    private fun writeV8ReferenceId(
        generator: JsonGenerator,
        value: V8ReferenceId,
    ) {
        // Goes through writeUuid, so the humanReadable flag picks hex text or 16 binary bytes here
        // too.
        writeUuid(generator, value.data)
    }

    private fun writeStructural(
        generator: JsonGenerator,
        value: StructuralValue,
    ) {
        // A non-null terminal field means a chain of single-field structures, which is written as
        // its bare primitive value with no array around it.
        val terminalField = value.type.terminalSinglePrimitiveTypeField
        if (terminalField != null) {
            // Unwrap nested single-field structures down to the primitive value
            var currentValue: Any? = value
            while (currentValue is StructuralValue) {
                // Every level of the chain must itself have a terminal field, and data.single()
                // throws unless the level holds exactly one element.
                checkNotNull(currentValue.type.terminalSinglePrimitiveTypeField)
                currentValue = currentValue.data.single()
            }
            // The terminal field's domain must hold exactly one type; that mirror is used for
            // writing, and it is checked against the actual value only when DO_SLOW_CHECK is on.
            val typeMirror = terminalField.typeDomain.typeSet.single()
            if (DO_SLOW_CHECK) {
                val tm = getTypeMirror(typeMap, currentValue)
                check(tm == typeMirror) { "" }
            }
            serializeValue(generator, typeMirror, currentValue)
        } else {
            // Otherwise the structure is a positional array matched by index to type.fields, so
            // fields must have at least as many entries as data.
            generator.writeStartArray()
            value.data.indices.forEach { index ->
                val field = value.type.fields[index]
                val fieldValue = value.data[index]
                // Recursing through serialize checks each field's value against its own domain and
                // may wrap it as [code, value].
                serialize(
                    generator,
                    field.typeDomain,
                    fieldValue
                )
            }
            generator.writeEndArray()
        }
    }

    /**
     * Same split as the other date writers: an ISO string, or a [year, month, day] number array.
     */
    private fun writeLocalDate(generator: JsonGenerator, value: LocalDate) {
        when {
            humanReadable -> writeLocalDateAsIso(generator, value)
            else -> writeLocalDateAsArray(generator, value)
        }
    }

    // # [YYYY,MM,DD]
    private fun writeLocalDateAsArray(
        generator: JsonGenerator,
        value: LocalDate
    ) {
        generator.writeStartArray()
        generator.writeNumber(value.year)
        generator.writeNumber(value.monthValue)
        generator.writeNumber(value.dayOfMonth)
        generator.writeEndArray()
    }

    private fun writeLocalDateAsIso(
        generator: JsonGenerator,
        value: LocalDate
    ) {
        val isoString = value.format(DateTimeFormatter.ISO_LOCAL_DATE)
        generator.writeString(isoString)
    }

    private fun writeLocalTime(generator: JsonGenerator, value: LocalTime) {
        when {
            humanReadable -> writeLocalTimeAsIso(generator, value)
            else -> writeLocalTimeAsLong(generator, value)
        }
    }

    /**
     * Nanosecond of the day, from 0 to 86,399,999,999,999; for example 00:00:01 becomes
     * 1,000,000,000.
     */
    private fun writeLocalTimeAsLong(
        generator: JsonGenerator,
        value: LocalTime
    ) {
        val nanos = value.toNanoOfDay()
        generator.writeNumber(nanos)
    }

    // # "HH:mm[:ss[.fraction]]"
    private fun writeLocalTimeAsIso(
        generator: JsonGenerator,
        value: LocalTime
    ) {
        val isoString = value.format(DateTimeFormatter.ISO_LOCAL_TIME)
        generator.writeString(isoString)
    }

    /**
     * Compact form is the total nanoseconds; threeten's Duration.toNanos throws
     * ArithmeticException when that does not fit in a Long. The readable form uses the English
     * duration literal from DateTimeUtils.
     */
    private fun writeDuration(generator: JsonGenerator, value: Duration) {
        when {
            humanReadable -> generator.writeString(
                DateTimeUtils.getDurationLiteral(
                    value,
                    LangAlias.English
                )
            )
            else -> generator.writeNumber(value.toNanos())
        }
    }
}
