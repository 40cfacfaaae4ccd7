package net.sf.norlarex.fusie.input.exceptions

/**
 * A state the parser does not expect, such as an unknown expression kind or operation.
 */
class InternalParsingError(message: String) extends Error(message) {
}
