/*
 * ParsingException that also carries the set of variable names concerned.
 */
package net.sf.norlarex.fusie.input.exceptions

class AlreadyDefinedVariablesException(val names: Set[String], message: String) extends ParsingException(message) {
}
