/*
 * Parsing error whose message quotes a function name reported as not provided.
 */
package net.sf.norlarex.fusie.input.pdl.exceptions

import net.sf.norlarex.fusie.input.exceptions.ParsingException

class FunctionNotProvidedException(val funcName: String) extends ParsingException("Function with name '" + funcName + "' is not provided.") {
}
