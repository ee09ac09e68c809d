// Stand-in for the outside runtime com.e1c.g5rt, which no registry serves: only what this library calls.
package com.e1c.g5rt.utils.common

/** Languages of the literals. */
enum class LangAlias {
    English,
}
