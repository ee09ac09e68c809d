package com.e1c.g5.datalayer.serialization

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter

/**
 * Puts each top-level array element on its own line and each object entry on its own line; nested
 * arrays stay on one line. One instance keeps level state, so it serves one generator at a time.
 */
internal class RowDataPrettyPrinter : MinimalPrettyPrinter(" ") {

    // Элементы массива верхнего уровня выводятся каждый с новой строки,
    // для этого перекрываются методы и контролируется уровень вложенности вывода

    private var currentLevel = 0

    override fun writeStartArray(g: JsonGenerator?) {
        super.writeStartArray(g)
        // The level is raised before the check, so the outermost array sees level 1.
        currentLevel++
        // только для первого уровня вложенности
        // требуется выводить элементы на новой строке
        if (currentLevel == 1) {
            g?.writeRaw('\n')
        }
    }

    override fun writeEndArray(g: JsonGenerator?, nrOfValues: Int) {
        // Lowered before the parent writes the bracket, so a nested array's end returns to level 1
        // for the following separators.
        --currentLevel
        super.writeEndArray(g, nrOfValues)
    }

    override fun writeArrayValueSeparator(g: JsonGenerator?) {
        super.writeArrayValueSeparator(g)
        if (currentLevel == 1) {
            g?.writeRaw('\n')
        }
    }

    override fun writeObjectEntrySeparator(g: JsonGenerator?) {
        super.writeObjectEntrySeparator(g)
        // Object entries always break the line, at any nesting level.
        g?.writeRaw('\n')
    }
}
