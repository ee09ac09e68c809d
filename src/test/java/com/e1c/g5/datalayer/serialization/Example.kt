/*
 * Runs a full round trip of a row-shaped named type. It builds a small type map and types, writes
 * two rows into a JSON array through BaseValueSerializer, and appends the structural type codes
 * that writing used. It prints all of that, then reads the rows back with BaseValueDeserializer
 * and compares them. The serialization registry is shared state: the writer records codes in it
 * and the reader's registry is built from that record, so reading must come after writing.
 */
package com.e1c.g5.datalayer.serialization

import com.e1c.g5.datalayer.serialization.impl.BaseValueDeserializer
import com.e1c.g5.datalayer.serialization.impl.BaseValueSerializer
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.StructuralTypeField
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.basevalues.StructuralValue
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonToken.START_ARRAY
import java.io.ByteArrayOutputStream
import org.threeten.bp.LocalDateTime

/**
 * Writes rows of a named type as one JSON array, one row a line, then the used type codes, and
 * reads the rows back. `--human-readable` switches both sides to the human-readable form.
 */
fun main(args: Array<String>) {
    val humanReadable = "--human-readable" in args
    val typeMap = PrimitiveTypeMap(
        listOf(PrimitiveTypeMirror.Null, PrimitiveTypeMirror.String, PrimitiveTypeMirror.LocalDateTime),
    )
    fun domain(vararg typeMirrors: TypeMirror) =
        TypeMirrorDomain(typeMirrors.toSet())

    // A named type with a single primitive field: its values are written as that field's value.
    val codeType = StructuralTypeMirror.Named("Code", listOf(StructuralTypeField(domain(PrimitiveTypeMirror.String))))
    val rowType = StructuralTypeMirror.Named(
        "Row",
        listOf(
            StructuralTypeField(domain(PrimitiveTypeMirror.String)),
            StructuralTypeField(domain(PrimitiveTypeMirror.LocalDateTime)),
            // No main type: each value is written as [typeCode, value].
            StructuralTypeField(domain(PrimitiveTypeMirror.Null, PrimitiveTypeMirror.String, codeType)),
        ),
    )
    // The domain has the single type Row, so each row is written without a type code in front.
    val rowDomain = domain(rowType)
    val rows = listOf(
        StructuralValue(
            typeMap,
            rowType,
            listOf("first", LocalDateTime.of(2026, 12, 12, 9, 30, 15, 250_000_000), StructuralValue(typeMap, codeType, listOf("A-1"))),
        ),
        StructuralValue(typeMap, rowType, listOf("second", LocalDateTime.of(2026, 12, 13, 0, 0), null)),
    )

    // Codes are handed out by sorted host type id, not by list order, so Code gets 100 and Row
    // 101.
    val registry = SerializationTypeMirrorRegistry(listOf(rowType, codeType))
    val serializer = BaseValueSerializer(typeMap, registry, humanReadable)
    val output = ByteArrayOutputStream()
    JsonFactory().createGenerator(output).use { generator ->
        generator.prettyPrinter = RowDataPrettyPrinter()
        generator.writeStartArray()
        rows.forEach { serializer.serialize(generator, rowDomain, it) }
        generator.writeEndArray()
    }
    // This write comes after use has closed the generator, which flushes its buffered JSON first.
    // The newline puts the used codes on a line of their own.
    output.write('\n'.code)
    registry.serializeUsedCodes(output)
    println(output.toString(Charsets.UTF_8))

    val deserializer = BaseValueDeserializer(
        typeMap,
        DeserializationTypeMirrorRegistry(typeMap, registry.getUsedCodes()),
        humanReadable,
    )
    // The parser is moved onto the array's start, then exactly rows.size values are read, so the
    // codes line after the array is never parsed.
    val readRows = JsonFactory().createParser(output.toByteArray()).use { parser ->
        parser.checkNextToken(START_ARRAY)
        List(rows.size) { deserializer.deserialize(parser, rowDomain) }
    }
    readRows.forEach(::println)
    // Equality holds only because the reader gets the same typeMap and mirror objects. Neither
    // PrimitiveTypeMap nor Named overrides equals, so StructuralValue compares them by reference.
    println("read back equal to written: ${readRows == rows}")
}
