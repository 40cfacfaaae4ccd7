package net.sf.norlarex.fusie.input.ast.operations

/**
 * Operation whose operand types are not yet inferred.
 */
trait TypeUnsafeOp {

  /**
   * @return operator text as parsed, for example "+" or "&&"
   */
  def getOperation: String
}
