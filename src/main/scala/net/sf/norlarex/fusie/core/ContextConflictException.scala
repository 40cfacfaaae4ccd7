/*
 * Raised for a variable whose value clashes; its message names that variable.
 */
package net.sf.norlarex.fusie.core

class ContextConflictException(conflictedVarName: String) extends
    Exception("Conflicted variable: " + conflictedVarName) {

}
