package net.sf.norlarex.fusie.input.exceptions

/**
 * Base of all errors found in a problem definition: its syntax, variables, types and functions.
 */
class ParsingException(message: String) extends Exception(message) {
}
