package com.e1c.g5.datalayer.serialization

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken

/** Fails unless the current token is [token]. */
internal fun JsonParser.checkCurrentToken(token: JsonToken) {
    if (currentToken != token) {
        throw JsonParseException(this, "Expected $token, found $currentToken")
    }
}

/** Advances to the next token and fails unless it is [token]. */
internal fun JsonParser.checkNextToken(token: JsonToken) {
    // At the end of input Jackson yields a null token, so the check then fails with "found null".
    nextToken()
    checkCurrentToken(token)
}

/** Advances to the next token, which must be an integer, and returns it. */
internal fun JsonParser.readInt(): Int {
    checkNextToken(JsonToken.VALUE_NUMBER_INT)
    // Jackson fails on an integer outside the Int range rather than wrapping it.
    return intValue
}

/** Advances to the next token, which must be an integer, and returns it. */
internal fun JsonParser.readLong(): Long {
    checkNextToken(JsonToken.VALUE_NUMBER_INT)
    return longValue
}

/** The text of the current token, which must be a string. */
internal fun JsonParser.getString(): String {
    // Unlike readInt, this does not advance; the caller must already stand on the string.
    checkCurrentToken(JsonToken.VALUE_STRING)
    return text
}
