package net.sf.norlarex.fusie.core.statements

/**
 * Statement of PDL
 */
trait Statement {

  /**
   * Evaluate statement and perform all actions bound to it
   */
  def evaluate(): Unit
}
