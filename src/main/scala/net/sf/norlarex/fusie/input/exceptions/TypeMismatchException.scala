/*
 * ParsingException with only a message and no names attached.
 */
package net.sf.norlarex.fusie.input.exceptions

class TypeMismatchException(message: String) extends ParsingException(message) {
}
