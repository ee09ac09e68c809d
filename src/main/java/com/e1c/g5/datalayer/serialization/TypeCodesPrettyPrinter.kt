/*
 * Lays out a flat array of code and id pairs one pair per line by breaking after every second
 * value separator. The counter never resets, so one instance suits one array.
 */
package com.e1c.g5.datalayer.serialization

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter

internal class TypeCodesPrettyPrinter : MinimalPrettyPrinter(" ") {

    private var outputSeparators = 0

    override fun writeArrayValueSeparator(g: JsonGenerator?) {
        super.writeArrayValueSeparator(g)
        outputSeparators++
        // После каждого второго разделителя выполняется переход на следующую строку
        if (outputSeparators % 2 == 0) {
            g?.writeRaw('\n')
        }
    }
}
