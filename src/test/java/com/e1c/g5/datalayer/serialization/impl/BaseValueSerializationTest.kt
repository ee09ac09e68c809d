/*
 * Pins the JSON shapes that BaseValueSerializer writes and BaseValueDeserializer reads, in compact
 * and human-readable form, mostly through assertRoundTrip, which checks both directions against
 * one expected text. Each write and read builds fresh Jackson objects. Reads use a registry built
 * from getAllCodes, so a read does not depend on which codes an earlier write recorded.
 */
package com.e1c.g5.datalayer.serialization.impl

import com.e1c.g5.datalayer.serialization.DeserializationTypeMirrorRegistry
import com.e1c.g5.datalayer.serialization.RowDataPrettyPrinter
import com.e1c.g5.datalayer.serialization.SerializationTypeMirrorRegistry
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.StructuralTypeField
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.basevalues.BaseUndefinedValue
import com.e1c.g5.datalayer.typemirrors.basevalues.StructuralValue
import com.e1c.g5rt.bytes.ByteString
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParseException
import java.io.StringWriter
import java.math.BigDecimal
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

class BaseValueSerializationTest {

    /**
     * Holds every nature except V8ReferenceId and Long; values of those two kinds would map to
     * UnknownTypeMirror.
     */
    private val typeMap = PrimitiveTypeMap(
        listOf(
            PrimitiveTypeMirror.Null,
            PrimitiveTypeMirror.Undefined,
            PrimitiveTypeMirror.Boolean,
            PrimitiveTypeMirror.Decimal,
            PrimitiveTypeMirror.String,
            PrimitiveTypeMirror.LocalDateTime,
            PrimitiveTypeMirror.Instant,
            PrimitiveTypeMirror.LocalDate,
            PrimitiveTypeMirror.LocalTime,
            PrimitiveTypeMirror.Duration,
            PrimitiveTypeMirror.Uuid,
            PrimitiveTypeMirror.Binary,
            PrimitiveTypeMirror.Type,
            PrimitiveTypeMirror.Integer,
        ),
    )

    private fun domain(vararg typeMirrors: TypeMirror) = TypeMirrorDomain(typeMirrors.toSet())

    private fun named(hostTypeId: String, vararg fieldDomains: TypeMirrorDomain) =
        StructuralTypeMirror.Named(hostTypeId, fieldDomains.map { StructuralTypeField(it) })

    private val codeType = named("Code", domain(PrimitiveTypeMirror.String))
    /**
     * Its single field holds a Code, which has a single String field, so a WrappedCode value
     * reduces to that string.
     */
    private val wrappedCodeType = named("WrappedCode", domain(codeType))
    private val rowType = named(
        "Row",
        domain(PrimitiveTypeMirror.String),
        domain(PrimitiveTypeMirror.LocalDateTime),
        domain(PrimitiveTypeMirror.Null, PrimitiveTypeMirror.String, codeType),
    )
    /**
     * Sorted host type ids give Code 100, Row 101 and WrappedCode 102, whatever the list order.
     */
    private val registry = SerializationTypeMirrorRegistry(listOf(rowType, wrappedCodeType, codeType))

    private fun row(vararg data: Any?) = StructuralValue(typeMap, rowType, data.toList())

    private fun code(text: String) = StructuralValue(typeMap, codeType, listOf(text))

    private fun write(domain: TypeMirrorDomain, value: Any?, humanReadable: Boolean = false): String {
        val writer = StringWriter()
        JsonFactory().createGenerator(writer).use {
            BaseValueSerializer(typeMap, registry, humanReadable).serialize(it, domain, value)
        }
        return writer.toString()
    }

    private fun read(domain: TypeMirrorDomain, json: String, humanReadable: Boolean = false): Any? {
        val deserializationRegistry = DeserializationTypeMirrorRegistry(typeMap, registry.getAllCodes())
        return JsonFactory().createParser(json).use {
            BaseValueDeserializer(typeMap, deserializationRegistry, humanReadable).deserialize(it, domain)
        }
    }

    /**
     * Write is checked before read, so the first failure shows which direction broke. A value that
     * does not survive both ways can only be checked with write or read alone.
     */
    private fun assertRoundTrip(domain: TypeMirrorDomain, value: Any?, json: String, humanReadable: Boolean = false) {
        assertEquals(json, write(domain, value, humanReadable))
        assertEquals(value, read(domain, json, humanReadable))
    }

    @Test
    fun `compact row is written and read back`() {
        val value = row("x", LocalDateTime.of(2026, 1, 2, 3, 4, 5), code("A"))
        // The date-time becomes a six-number array. The third field's domain has no main type, so
        // its value goes out after the Code type's code, 100.
        assertRoundTrip(domain(rowType), value, """["x",[2026,1,2,3,4,5],[100,"A"]]""")
    }

    @Test
    fun `human-readable values are written as text and read back`() {
        val type = named(
            "Texts",
            domain(PrimitiveTypeMirror.LocalDate),
            domain(PrimitiveTypeMirror.LocalTime),
            domain(PrimitiveTypeMirror.LocalDateTime),
            domain(PrimitiveTypeMirror.Instant),
            domain(PrimitiveTypeMirror.Uuid),
            domain(PrimitiveTypeMirror.Duration),
        )
        val uuid = UUID.fromString("01020304-0506-0708-090a-0b0c0d0e0f10")
        val value = StructuralValue(
            typeMap,
            type,
            listOf(
                LocalDate.of(2026, 1, 2),
                LocalTime.of(3, 4, 5),
                LocalDateTime.of(2026, 1, 2, 3, 4, 5, 6_000_000),
                Instant.ofEpochSecond(1_767_323_045),
                uuid,
                Duration.ofMinutes(90),
            ),
        )
        // Human-readable mode writes text for each of these kinds. The instant comes out without
        // zone or offset, the 6 ms part shows as .006, and 90 minutes becomes PT1H30M.
        assertRoundTrip(
            domain(type),
            value,
            """["2026-01-02","03:04:05","2026-01-02T03:04:05.006","2026-01-02T03:04:05",""" +
                """"01020304-0506-0708-090a-0b0c0d0e0f10","PT1H30M"]""",
            humanReadable = true,
        )
    }

    @Test
    fun `rows are written one per line with nested arrays on one line`() {
        val writer = StringWriter()
        val serializer = BaseValueSerializer(typeMap, registry, false)
        JsonFactory().createGenerator(writer).use { generator ->
            generator.prettyPrinter = RowDataPrettyPrinter()
            generator.writeStartArray()
            serializer.serialize(generator, domain(rowType), row("x", LocalDateTime.of(2026, 1, 2, 0, 0), code("A")))
            serializer.serialize(generator, domain(rowType), row("y", LocalDateTime.of(2026, 1, 3, 0, 0), null))
            generator.writeEndArray()
        }
        // RowDataPrettyPrinter breaks the line only before each row. A midnight date-time drops
        // its zero time parts down to three numbers, and a null third field goes out as [0,null].
        assertEquals("[\n[\"x\",[2026,1,2],[100,\"A\"]],\n[\"y\",[2026,1,3],[0,null]]]", writer.toString())
    }

    @Test
    fun `date-time and instant compact forms`() {
        val dateTime = domain(PrimitiveTypeMirror.LocalDateTime)
        assertRoundTrip(dateTime, LocalDateTime.of(2026, 1, 2, 0, 0), "[2026,1,2]")
        // 6_000_999 ns is cut to 6 ms, so the part below a millisecond is lost and this case is
        // checked one direction at a time.
        assertEquals("[2026,1,2,0,0,0,6]", write(dateTime, LocalDateTime.of(2026, 1, 2, 0, 0, 0, 6_000_999)))
        assertEquals(LocalDateTime.of(2026, 1, 2, 0, 0, 0, 6_000_000), read(dateTime, "[2026,1,2,0,0,0,6]"))

        val instant = domain(PrimitiveTypeMirror.Instant)
        // With zero nanoseconds an instant is a bare second count. Otherwise it is [seconds,
        // milliseconds]: here 1 s and 250_000_000 ns give [1,250].
        assertRoundTrip(instant, Instant.ofEpochSecond(1_700_000_000), "1700000000")
        assertRoundTrip(instant, Instant.ofEpochSecond(1, 250_000_000), "[1,250]")
    }

    @Test
    fun `other primitive kinds compact forms`() {
        assertRoundTrip(domain(PrimitiveTypeMirror.LocalDate), LocalDate.of(2026, 1, 2), "[2026,1,2]")
        // Time of day is written as nanoseconds since midnight: one hour is 3600 s × 10^9 =
        // 3_600_000_000_000. A duration likewise counts nanoseconds, so 2 s gives 2_000_000_000.
        assertRoundTrip(domain(PrimitiveTypeMirror.LocalTime), LocalTime.of(1, 0), "3600000000000")
        assertRoundTrip(domain(PrimitiveTypeMirror.Duration), Duration.ofSeconds(2), "2000000000")
        assertRoundTrip(
            domain(PrimitiveTypeMirror.Uuid),
            UUID.fromString("01020304-0506-0708-090a-0b0c0d0e0f10"),
            "\"AQIDBAUGBwgJCgsMDQ4PEA==\"",
        )
        assertRoundTrip(domain(PrimitiveTypeMirror.Binary), ByteString.wrap(byteArrayOf(1, 2, 3)), "\"AQID\"")
        // A Type value is written as the registry's code for that mirror: 6 for String, 100 for
        // Code.
        assertRoundTrip(domain(PrimitiveTypeMirror.Type), PrimitiveTypeMirror.String, "6")
        assertRoundTrip(domain(PrimitiveTypeMirror.Type), codeType, "100")
    }

    @Test
    fun `a type code is written only where the domain has no main type`() {
        // Beside Undefined or Null, the other type is written bare and the empty value as JSON
        // null. With three non-empty types every value carries its code, 3 for Decimal.
        val optional = domain(PrimitiveTypeMirror.Undefined, PrimitiveTypeMirror.String)
        assertRoundTrip(optional, "a", "\"a\"")
        assertRoundTrip(optional, BaseUndefinedValue, "null")

        val nullable = domain(PrimitiveTypeMirror.Null, PrimitiveTypeMirror.String)
        assertRoundTrip(nullable, "a", "\"a\"")
        assertRoundTrip(nullable, null, "null")

        val three = domain(PrimitiveTypeMirror.String, PrimitiveTypeMirror.Boolean, PrimitiveTypeMirror.Decimal)
        assertRoundTrip(three, BigDecimal("1.5"), "[3,1.5]")
    }

    @Test
    fun `single primitive field types are written unwrapped, nested too`() {
        val value = StructuralValue(typeMap, wrappedCodeType, listOf(code("A")))
        // terminalSinglePrimitiveTypeField follows WrappedCode to Code to its String field, so two
        // levels of wrapping still write just the string.
        assertRoundTrip(domain(wrappedCodeType), value, "\"A\"")
    }

    @Test
    fun `a value the domain does not declare is refused before anything is written`() {
        val writer = StringWriter()
        JsonFactory().createGenerator(writer).use {
            assertThrows<IllegalArgumentException> {
                // 1 is an Int, whose Integer mirror is not in a String-only domain. The writer is
                // still empty afterward, which shows the check runs before any output.
                BaseValueSerializer(typeMap, registry, false).serialize(it, domain(PrimitiveTypeMirror.String), 1)
            }
        }
        assertEquals("", writer.toString())
    }

    @Test
    fun `reading fails on an anonymous type, an unknown code and an unexpected token`() {
        assertThrows<IllegalArgumentException> {
            // An Anonymous type in the domain makes reading fail.
            read(domain(StructuralTypeMirror.Anonymous("Anonymous")), "[1]")
        }
        val three = domain(PrimitiveTypeMirror.Null, PrimitiveTypeMirror.String, PrimitiveTypeMirror.Boolean)
        // Neither 42 nor 150 matches a mirror in this setup.
        // DeserializationTypeMirrorRegistry.getTypeMirror turns a failed lookup into
        // IllegalArgumentException through requireNotNull.
        assertThrows<IllegalArgumentException> { read(three, "[42,\"a\"]") }
        assertThrows<IllegalArgumentException> { read(three, "[150,\"a\"]") }
        // Compact mode expects a LocalDate as an array, so a string token raises
        // JsonParseException.
        assertThrows<JsonParseException> { read(domain(PrimitiveTypeMirror.LocalDate), "\"2026-01-02\"") }
    }
}
