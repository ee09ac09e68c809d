/*
 * Reads one value at a time from a Jackson JsonParser and turns it into a runtime object, guided
 * by type mirrors. deserialize decides the type, either from the container domain's main type
 * mirror or from a leading integer type code resolved through the registry. deserializeValue then
 * passes the value to a reader for that type. The humanReadable flag, fixed at construction,
 * chooses between text forms (ISO strings, UUID text) and compact forms (int arrays, raw bytes,
 * nanosecond longs) for dates, times, instants, UUIDs and durations. Structural values recurse
 * into deserialize once per field, and each reader starts on the value's first token and stops on
 * its last.
 */
package com.e1c.g5.datalayer.serialization.impl

import com.e1c.g5.datalayer.serialization.DeserializationTypeMirrorRegistry
import com.e1c.g5.datalayer.serialization.checkCurrentToken
import com.e1c.g5.datalayer.serialization.checkNextToken
import com.e1c.g5.datalayer.serialization.getString
import com.e1c.g5.datalayer.serialization.readInt
import com.e1c.g5.datalayer.serialization.readLong
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.UnknownTypeMirror
import com.e1c.g5.datalayer.typemirrors.V8ReferenceId
import com.e1c.g5.datalayer.typemirrors.basevalues.BaseUndefinedValue
import com.e1c.g5.datalayer.typemirrors.basevalues.StructuralValue
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.types.utils.DateTimeUtils.parseDuration
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken.END_ARRAY
import com.fasterxml.jackson.core.JsonToken.START_ARRAY
import com.fasterxml.jackson.core.JsonToken.VALUE_NULL
import java.nio.ByteBuffer
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneOffset.UTC
import org.threeten.bp.format.DateTimeFormatter.ISO_LOCAL_DATE
import org.threeten.bp.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME
import org.threeten.bp.format.DateTimeFormatter.ISO_LOCAL_TIME

/**
 * All three fields are read-only. The type map supplies the null and undefined mirrors, the
 * registry maps integer type codes to mirrors, and humanReadable fixes the wire form of temporal,
 * UUID and duration values.
 */
class BaseValueDeserializer(
    private val typeMap: PrimitiveTypeMap,
    private val deserializationRegistry: DeserializationTypeMirrorRegistry,
    private val humanReadable: Boolean
) {

    /**
     * The parser must sit just before the value, because both paths first advance it. The result
     * is null for the Null mirror, BaseUndefinedValue for Undefined, and otherwise the decoded
     * object.
     */
    fun deserialize(parser: JsonParser, containerTypeDomain: TypeMirrorDomain): Any? {
        val mainTypeMirror = getMainTypeMirror(typeMap, containerTypeDomain)
        // When the container domain has no main type mirror, the value arrives wrapped as
        // [typeCode, value], so the type code is read first and the value token is left current.
        // With a main type mirror the type is implied and only the value token is read; a JSON
        // null then maps to the null mirror if the domain holds it, else to the undefined mirror.
        val typeMirror = if (mainTypeMirror == null) {
            parser.checkNextToken(START_ARRAY)
            val typeCode = parser.readInt()

            // Steps onto the value token so deserializeValue finds it current, as it does on the
            // main-type path.
            parser.nextToken()
            deserializationRegistry.getTypeMirror(typeCode)
        } else {
            val token = parser.nextToken()
            if (token != VALUE_NULL) mainTypeMirror
            else if (PrimitiveTypeMirror.Null in containerTypeDomain) typeMap.null_ else typeMap.undefined
        }

        // The wrapper's closing bracket is consumed only after the value has been read, which
        // leaves the parser on END_ARRAY.
        return deserializeValue(parser, typeMirror).also {
            if (mainTypeMirror == null)
                parser.checkNextToken(END_ARRAY)
        }
    }

    /**
     * Reads from the current token and stops on the value's last token, so callers control what is
     * consumed next.
     */
    private fun deserializeValue(parser: JsonParser, typeMirror: TypeMirror): Any? {
        return when (typeMirror) {

            is PrimitiveTypeMirror -> when (typeMirror) {

                is PrimitiveTypeMirror.Null -> {
                    // Null and Undefined both need a JSON null literal on the wire and differ only
                    // in what they return.
                    parser.checkCurrentToken(VALUE_NULL)
                    null
                }

                is PrimitiveTypeMirror.Undefined -> {
                    parser.checkCurrentToken(VALUE_NULL)
                    BaseUndefinedValue
                }

                is PrimitiveTypeMirror.Boolean -> parser.booleanValue

                is PrimitiveTypeMirror.Decimal -> parser.decimalValue

                is PrimitiveTypeMirror.Duration -> readDuration(parser)

                is PrimitiveTypeMirror.LocalDate -> readLocalDate(parser)

                is PrimitiveTypeMirror.LocalTime -> readLocalTime(parser)

                is PrimitiveTypeMirror.LocalDateTime -> readLocalDateTime(parser)

                is PrimitiveTypeMirror.Instant -> readInstant(parser)

                is PrimitiveTypeMirror.String -> parser.getString()

                is PrimitiveTypeMirror.Binary -> readByteString(parser)

                is PrimitiveTypeMirror.Type -> readTypeMirror(parser)

                is PrimitiveTypeMirror.Uuid -> readUuid(parser)

                is PrimitiveTypeMirror.V8ReferenceId -> readV8ReferenceId(parser)

                is PrimitiveTypeMirror.Integer -> parser.intValue

                is PrimitiveTypeMirror.Long -> parser.longValue
            }

            is StructuralTypeMirror -> when (typeMirror) {

                is StructuralTypeMirror.Anonymous ->
                    throw IllegalArgumentException("Anonymous structural types serialization not implemented")

                is StructuralTypeMirror.Named ->
                    readStructural(parser, typeMirror)
            }

            is UnknownTypeMirror -> throw IllegalStateException("Attempt to deserialize unknown type's value")
        }
    }

    private fun readLocalDateTime(parser: JsonParser): LocalDateTime {
        return if (humanReadable) readLocalDateTimeFromIso(parser) else readLocalDateTimeFromArray(parser)
    }

    private fun readLocalDateTimeFromIso(parser: JsonParser): LocalDateTime {
        val isoString = parser.getString()
        return LocalDateTime.parse(isoString, ISO_LOCAL_DATE_TIME)
    }

    /**
     * The compact form is an int array of three, six or seven items. Three items give midnight,
     * six add hour, minute and second, and a seventh adds milliseconds. For example, [y, m, d, 13,
     * 5, 9, 250] yields 13:05:09 plus 250 ms scaled to nanoseconds.
     */
    private fun readLocalDateTimeFromArray(parser: JsonParser): LocalDateTime {
        parser.checkCurrentToken(START_ARRAY)

        val year = parser.readInt()
        val month = parser.readInt()
        val dayOfMonth = parser.readInt()
        val date = LocalDate.of(year, month, dayOfMonth)

        parser.nextToken()
        // Finding END_ARRAY right after the day means the value carries a date only.
        val time = if (parser.currentToken == END_ARRAY) {
            LocalTime.MIDNIGHT
        } else {
            val hour = parser.intValue
            val minute = parser.readInt()
            val second = parser.readInt()

            // Looks past the seconds: a closing bracket here means there is no millisecond item.
            parser.nextToken()
            val milli = if (parser.currentToken == END_ARRAY) {
                0
            } else {
                // Milliseconds come from the current token, and the closing bracket must follow
                // directly.
                parser.intValue.also { parser.checkNextToken(END_ARRAY) }
            }

            LocalTime.of(hour, minute, second, milli * NANOS_PER_MILLISECOND)
        }

        return LocalDateTime.of(date, time)
    }

    private fun readInstant(parser: JsonParser): Instant {
        return if (humanReadable) readInstantFromIso(parser) else readInstantFromDecimal(parser)
    }

    /**
     * The ISO text has no offset, so it is read as a UTC wall-clock time.
     */
    private fun readInstantFromIso(parser: JsonParser): Instant {
        val isoString = parser.getString()
        val dateTime = LocalDateTime.parse(isoString, ISO_LOCAL_DATE_TIME)
        return dateTime.toInstant(UTC)
    }

    /**
     * The compact instant is either a bare epoch-second long or an [epochSecond, milli] array, and
     * the current token tells which. So [10, 5] is 10 s plus 5 ms after the epoch, while a plain
     * 10 is exactly 10 s.
     */
    private fun readInstantFromDecimal(parser: JsonParser): Instant {
        val hasMilli = parser.currentToken == START_ARRAY

        val epochSecond = if (hasMilli) parser.readLong() else parser.longValue
        val milli = if (hasMilli) {
            parser.readLong().also { parser.checkNextToken(END_ARRAY) }
        } else
            0L

        return Instant.ofEpochSecond(epochSecond, milli * NANOS_PER_MILLISECOND)
    }

    /**
     * For a JSON string token, Jackson decodes base64 to get these bytes.
     */
    private fun readByteString(parser: JsonParser): ByteString {
        val bytes = parser.binaryValue
        return ByteString.wrap(bytes)
    }

    /**
     * A Type value is written as the same integer type code used in the [typeCode, value] wrapper.
     */
    private fun readTypeMirror(parser: JsonParser): TypeMirror {
        val typeCode = parser.intValue
        return deserializationRegistry.getTypeMirror(typeCode)
    }

    private fun readUuid(parser: JsonParser): java.util.UUID {
        return if (humanReadable) readUuidFromHex(parser) else readUuidFromBytes(parser)
    }

    private fun readUuidFromHex(parser: JsonParser): java.util.UUID {
        val uuidString = parser.getString()
        return java.util.UUID.fromString(uuidString)
    }

    /**
     * ByteBuffer reads big-endian: the first eight bytes are the most significant bits and the
     * next eight the least. Fewer than 16 bytes throws BufferUnderflowException.
     */
    private fun readUuidFromBytes(parser: JsonParser): java.util.UUID {
        val uuidBytes = parser.binaryValue
        val deserializationBuffer = ByteBuffer.wrap(uuidBytes)

        val most: Long = deserializationBuffer.long
        val least: Long = deserializationBuffer.long

        return java.util.UUID(most, least)
    }

    /**
     * V8 reference ids use the UUID wire form in both modes.
     */
    private fun readV8ReferenceId(parser: JsonParser): V8ReferenceId {
        return V8ReferenceId(readUuid(parser))
    }

    /**
     * There are two shapes. When terminalSinglePrimitiveTypeField is non-null, the value is
     * written bare as its one field's value, and the two single() calls throw unless there is
     * exactly one field with exactly one type. Otherwise the value is an array holding one entry
     * per field, in field order.
     */
    private fun readStructural(parser: JsonParser, typeMirror: StructuralTypeMirror.Named): StructuralValue {
        return typeMirror.terminalSinglePrimitiveTypeField?.let {
            val topTypeMirror = typeMirror.fields.single().typeDomain.typeSet.single()

            val fieldValue = deserializeValue(parser, topTypeMirror)
            StructuralValue(typeMap, typeMirror, listOf(fieldValue))
        }
            ?:
            run {
                parser.checkCurrentToken(START_ARRAY)

                val data = ArrayList<Any?>(typeMirror.fields.size)
                typeMirror.fields.forEach { field ->
                    val fieldValue = deserialize(parser, field.typeDomain)
                    data.add(fieldValue)
                }

                // After the last field only the closing bracket may follow, and the parser is left
                // on it.
                parser.checkNextToken(END_ARRAY)
                StructuralValue(typeMap, typeMirror, data)
            }
    }

    private fun readLocalDate(parser: JsonParser): LocalDate {
        return if (humanReadable) readLocalDateFromIso(parser) else readLocalDateFromArray(parser)
    }

    private fun readLocalDateFromIso(parser: JsonParser): LocalDate {
        val isoString = parser.getString()
        return LocalDate.parse(isoString, ISO_LOCAL_DATE)
    }

    /**
     * The date-only compact form is exactly [year, month, day], with no optional items.
     */
    private fun readLocalDateFromArray(parser: JsonParser): LocalDate {
        parser.checkCurrentToken(START_ARRAY)

        val year = parser.readInt()
        val month = parser.readInt()
        val dayOfMonth = parser.readInt()

        // Any token after the day other than END_ARRAY fails the check.
        parser.nextToken().also {
            parser.checkCurrentToken(END_ARRAY)
        }

        return LocalDate.of(year, month, dayOfMonth)
    }

    private fun readLocalTime(parser: JsonParser): LocalTime {
        return if (humanReadable) readLocalTimeFromIso(parser) else readLocalTimeFromLong(parser)
    }

    private fun readLocalTimeFromIso(parser: JsonParser): LocalTime {
        val isoString = parser.getString()
        return LocalTime.parse(isoString, ISO_LOCAL_TIME)
    }

    /**
     * The compact time is nanoseconds since midnight, so 1500000000 is 00:00:01.5. ofNanoOfDay
     * throws for values outside one day.
     */
    private fun readLocalTimeFromLong(parser: JsonParser): LocalTime {
        return LocalTime.ofNanoOfDay(parser.longValue)
    }

    /**
     * The text form goes through parseDuration, and the compact form is the total length in
     * nanoseconds as a long.
     */
    private fun readDuration(parser: JsonParser): Duration {
        return if (humanReadable) {
            parseDuration(parser.getString())
        } else {
            Duration.ofNanos(parser.longValue)
        }
    }
}
