package com.e1c.g5.datalayer.misc

/** Turns on the checks that cost extra time on every value written. */
const val DO_SLOW_CHECK: Boolean = true
