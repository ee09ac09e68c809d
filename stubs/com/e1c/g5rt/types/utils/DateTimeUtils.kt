// Stand-in for the outside runtime com.e1c.g5rt, which no registry serves: only what this library calls.
package com.e1c.g5rt.types.utils

import com.e1c.g5rt.utils.common.LangAlias
import org.threeten.bp.Duration

/**
 * Duration literals, in the ISO-8601 text form of [Duration] whatever the language.
 */
object DateTimeUtils {

    fun parseDuration(text: String): Duration = Duration.parse(text)

    fun getDurationLiteral(duration: Duration, lang: LangAlias): String = duration.toString()
}
