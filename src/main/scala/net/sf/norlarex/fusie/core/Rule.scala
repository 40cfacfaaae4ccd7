/*
 * Holds an inference rule: boolean preconditions, assignments made when it fires, and a rule
 * probability defaulting to 1. collectAllVariables, cached after its first call, decides
 * readiness. executeConclusions evaluates each assignment and attaches a probability expression.
 * That expression ANDs the rule's own event, the preconditions' probability expressions and the
 * assigned expression's.
 */
package net.sf.norlarex.fusie.core

import statements.AssignmentStatement
import collection.mutable.ListBuffer
import net.sf.norlarex.fusie.core.expressions._
import net.sf.norlarex.fusie.core.expressions.F2ExpressionFactory._

class Rule(val preconditions: List[Expression[Boolean]],
           val conclusions: List[AssignmentStatement[Any]],
           val probability: Expression[Double] = new ValueExpression(1.0))  {

  def this(name: String,
           preconditions: List[Expression[Boolean]],
           conclusions: List[AssignmentStatement[Any]],
           probability: Expression[Double]) = {
    this(preconditions, conclusions, probability)
    this.name = name;
  }

  var name: String = null

  var index: Int = 0

  /**
   * Object's default toString includes the identity hash, so instances get distinct names for
   * their event variable.
   */
  val internalId = toString

  var allVariablesCache: List[Variable[Any]] = null;

  def isReadyForExecution = collectAllVariables.forall(v => v.isDefined)

  def allPreconditionsAreTrue = preconditions.forall(_.calculate)

  def executeConclusions(probabilityContext: Context) {
    var p = probability.calculate

    var pExpr = probability.getProbabilityExpression

    // E.g. p = 0.8 stores 0.8 under internalId and ANDs that event into pExpr; p = 1.0 stores null
    // and adds no event.
    if (p < 1.0) {
      // The rule's own probability becomes a boolean event variable kept in the probability context
      val v = new Variable[Boolean](internalId, classOf[Boolean])
      v.env = new Environment
      v.env.pushContext(probabilityContext)
      pExpr = andNullSafe(pExpr, new VariableExpression[Boolean](v))
      probabilityContext.set(internalId, new ProbableValue(p, null))
    } else {
      probabilityContext.set(internalId, null)
    }

    //Произведение вероятностей всех предпосылок
    pExpr = preconditions.map(e=>e.getProbabilityExpression).
      foldLeft(pExpr)((curr, next)=>andNullSafe(curr, next))

    // Replaces each assigned variable's probability expression, so it depends on the rule event
    // and preconditions too.
    conclusions.foreach(a => {
      a.evaluate
      //Умножаем на вероятности выражения, входящих в перевычисляемую переменную
      a.variable.probableValue.probability = andNullSafe(a.expr.getProbabilityExpression, pExpr)
    })
  }

  /**
   * True when each assigned variable is undefined or already equals its freshly computed value,
   * within EPSILON for Doubles.
   */
  def conclusionsHasNoConflicts: Boolean = {
    conclusions.forall(a => !a.variable.isDefined || a.variable.probableValue.
      equalValue(new ProbableValue(a.expr.calculate, null)))
  }

  def collectAllVariables: List[Variable[Any]] = {
    // Built once and reused; it keeps duplicates and holds only variables read by expressions, not
    // the assigned ones.
    if (allVariablesCache == null) {
      var res = new ListBuffer[Variable[Any]]
      for (e <- preconditions) {
        res ++= e.getAllVariables
      }

      for (stmt <- conclusions) {
        res ++= stmt.expr.getAllVariables
      }
      res ++= probability.getAllVariables

      allVariablesCache = res.toList
      allVariablesCache
    } else allVariablesCache
  }

  def collectAllNotDefinedVariables = {
    collectAllVariables.filter(v => !v.isDefined)
  }

  def collectAssignedVariables = conclusions.map(c => c.variable).toList
}
