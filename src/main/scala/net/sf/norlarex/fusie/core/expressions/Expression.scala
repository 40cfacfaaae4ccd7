package net.sf.norlarex.fusie.core.expressions

import scala.collection.mutable.ListBuffer
import net.sf.norlarex.fusie.core.Variable

/**
 * Base class for any expression.
 *
 */
abstract class Expression[+T] {

  /**
   * Calculates the value of expression
   * @returns expression value
   */
  def calculate: T

  /**
   * Returns all variables that are used in expression.
   */
  def collectVariables(res: ListBuffer[Variable[Any]])

  def getChildExpressions: List[Expression[Any]]

  /**
   * Returns all child expressions that satisfy to predicate.
   * @param predicate predicate to check
   * @return list of expressions that satisfy to predicate
   */
  def filterExpressions(predicate: (Expression[Any]) => Boolean): List[Expression[Any]] = {
    val res = new ListBuffer[Expression[Any]]

    // Walks pre-order: a node is tested before its children, so parents precede their descendants
    // in the result.
    def filterExpressionsInternal(e: Expression[Any]) {
      if (predicate(e)) res += e
      e.getChildExpressions.foreach({
        filterExpressionsInternal(_)})
    }

    // Starting at this means the expression itself is included whenever it satisfies the
    // predicate.
    filterExpressionsInternal(this)
    res.toList
  }

  /**
   * @returns Returns Boolean expression that returns probability of successful calculation of expression result
   */
  def getProbabilityExpression: Expression[Boolean]

  /**
   * Variables keep the order collectVariables appends them; no duplicates are removed here.
   */
  def getAllVariables: List[Variable[Any]] = {
    val res = new ListBuffer[Variable[Any]]
    collectVariables(res)
    res.toList
  }
}
