/*
 * ParsingException that also carries the set of variable names concerned.
 */
package net.sf.norlarex.fusie.input.exceptions

class DefinedVariablesInConclusionsException(val names: Set[String], message: String) extends ParsingException(message) {
}
