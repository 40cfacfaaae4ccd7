/*
 * ParsingException that also carries the name of the assigned variable.
 */
package net.sf.norlarex.fusie.input.exceptions

class AssignmentTypeCastException(val varName: String, message: String) extends ParsingException(message) {
}
