/*
 * Calls a reflected method on a fixed receiver, passing the results of the child expressions as
 * arguments in list order. The call's probability is the null-safe conjunction of every child's
 * probability expression, or a constant true when there are no children.
 */
package net.sf.norlarex.fusie.core.expressions

import net.sf.norlarex.fusie.core.Variable
import java.lang.reflect.Method

class FnReflectionExpression[T](val name: String,
                                expressions: List[Expression[_]],
                                obj: Object,
                                m: Method) extends Expression[T] {

  def calculate: T = {
    // Each result is boxed as Object so it can go into the varargs invoke.
    val args = expressions.map(e => e.calculate).toArray[Any].asInstanceOf[Array[Object]]
     m.invoke(obj, args:_*).asInstanceOf[T]
  }

  def collectVariables(res: scala.collection.mutable.ListBuffer[Variable[Any]]) {
    expressions.foreach(e => e.collectVariables(res))
  }

  def getChildExpressions:List[Expression[Any]] = {
    expressions
  }

  def getProbabilityExpression:Expression[Boolean] = {
   if (expressions.isEmpty)
     new ValueExpression(true)
   else
     // With children a, b and c, this builds andNullSafe(andNullSafe(pa, pb), pc).
     expressions.tail.foldLeft[Expression[Boolean]](expressions.head.getProbabilityExpression)((curr, next) => F2ExpressionFactory.andNullSafe(curr, next.getProbabilityExpression))
  }
}
