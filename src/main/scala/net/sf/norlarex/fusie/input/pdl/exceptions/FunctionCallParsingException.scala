/*
 * Parsing error about a call, carrying the called function's name.
 */
package net.sf.norlarex.fusie.input.pdl.exceptions

import net.sf.norlarex.fusie.input.exceptions.ParsingException

class FunctionCallParsingException(val funcName: String, message: String) extends ParsingException(message) {
}
