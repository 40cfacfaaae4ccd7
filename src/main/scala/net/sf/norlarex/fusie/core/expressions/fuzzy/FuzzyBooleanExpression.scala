package net.sf.norlarex.fusie.core.expressions.fuzzy

import net.sf.norlarex.fusie.core.{Environment, Variable, Context}
import net.sf.norlarex.fusie.core.expressions.{F2ExpressionFactory, VariableExpression, Expression}

/**
 * Expression for pachi fuzzy logic which wraps another expression, interprets its result as fuzzy value
 * and can give information about probability of this value
 * @param expr wrapped expression
 */
class FuzzyBooleanExpression(val expr: Expression[Double]) extends Expression[Boolean] {

   var probabilityContext:Context = null

   var probabilityVariable:Variable[Boolean] = null

   /**
    * Only a strictly positive fuzzy value counts as true; zero and negatives are false.
    */
   override def calculate = expr.calculate > 0

   def getId = toString

   def collectVariables(res: scala.collection.mutable.ListBuffer[Variable[Any]]) {
     expr.collectVariables(res)
   }

   def getChildExpressions: List[Expression[Any]] = {
     expr.getChildExpressions
   }

   def reInitProbabilityVariable() {
    probabilityVariable = new Variable[Boolean](getId, classOf[Boolean])
    val env = new Environment
    // The new environment reads through probabilityContext, which must be set before this runs.
    env.pushContext(probabilityContext)
    env.set(probabilityVariable.varName, expr.calculate)
    probabilityVariable.env = env
  }

   def getProbabilityExpression: Expression[Boolean] = {

    // Throws NullPointerException if probabilityContext was never set; otherwise the previous
    // probabilityVariable is reused while the context holds this id.
    if(!probabilityContext.contains(getId)) {
      reInitProbabilityVariable()
    }

    F2ExpressionFactory.andNullSafe(new VariableExpression(probabilityVariable), expr.getProbabilityExpression)

  }
 }
