package net.sf.norlarex.fusie.core.expressions.fuzzy

import net.sf.norlarex.fusie.core.expressions.{F2ExpressionFactory, Expression}
import net.sf.norlarex.fusie.core.Variable

/**
 *  Base class for all fuzzy matching functions in fuzzy expressions.
 *
 * @param testExpression expression which result should be checked by a matching function
 * @param name name of matching function
 * @param probabilitySource source which is able to give probability for each point of this matching function
 * @param args expressions which which give values for considered points
 *
 */

abstract class AbstractMembershipFunction(val testExpression: Expression[Double],
                                 val name: String,
                                 val probabilitySource: MembershipFunctionProbabilitySource,
                                 args:List[Expression[Double]]
                                  ) extends Expression[Double] {

  def calculate: Double = {
     var points = args.map(x => x.calculate).toArray

     if (points.length < 2)
       throw new IllegalStateException("Membership function " + this + " should have at least 2 points")

     // Each shape part spans two neighbouring points, so n parts need n+1 points, e.g. [GROWTH,
     // DECREASE] needs 3.
     if (points.length != probabilitySource.shape.size + 1)
       throw new IllegalStateException("Count of membership function " + this +
         " points (actual "+points.length+") should be 1 more then count of shape parts (actual "+probabilitySource.shape.size+")")

     var prev = points.head
     // Equal neighbouring points are allowed; only a strictly smaller point is rejected.
     for(p<-points.tail) {
       if (p<prev) {
         throw new IllegalStateException("Points "+points.toList+" of membership function "+ this+" should go in ascending order")
       }
       prev=p
     }

     var i = 0
     // Builds (probability, value) pairs, with the probability taken from the shape for the
     // point's index.
     var pairs = points.map { v =>
       val p = probabilitySource.getProbability(i)
       val point = points(i)
       i = i+1
       (p, point)
     }

     // The test expression is evaluated only after all the point checks pass.
     calculateInternal(testExpression.calculate, pairs)
  }

  def calculateInternal(value:Double, probabilityToValueData:Array[(Double, Double)]) : Double;

  def collectVariables(res: scala.collection.mutable.ListBuffer[Variable[Any]]) {
    testExpression.collectVariables(res)
    args.foreach(x => x.collectVariables(res))
  }

  def getChildExpressions: List[Expression[Any]] = {
    testExpression :: args
  }

  def getProbabilityExpression: Expression[Boolean] = {
    val children = getChildExpressions
    // Children always include testExpression, so head is safe; the result is the conjunction of
    // all children's probabilities.
    children.tail.foldLeft[Expression[Boolean]](children.head.getProbabilityExpression)((curr, next) => F2ExpressionFactory.andNullSafe(curr, next.getProbabilityExpression))
  }
}
