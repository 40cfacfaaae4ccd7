/*
 * Checks how ProbableValue combines the probabilities of Boolean events read from an environment.
 * Each event is a variable whose stored value is its probability.
 */
package net.sf.norlarex.fusie.core

import org.junit.Test
import org.junit.Assert._
import net.sf.norlarex.fusie.core.expressions.{Expression, F1ExpressionFactory, F2ExpressionFactory, VariableExpression}

class ProbableValueTest {

  @Test def probabilityOfAndOrNotEvents() {
    val env = new Environment
    env.pushContext(new Context)
    // Binds a new Boolean variable to env and stores p as its value.
    def event(name: String, p: Double) = {
      val v = new Variable[Boolean](name, classOf[Boolean])
      v.env = env
      env.set(name, p)
      new VariableExpression(v)
    }
    def probability(e: Expression[Boolean]) = new ProbableValue("v", e).calcProbabilityValue
    val a = event("a", 0.5)
    val b = event("b", 0.2)

    // and multiplies, 0.5 * 0.2 = 0.1; or gives 0.5 + 0.2 - 0.1 = 0.6; not gives 1 - 0.2 = 0.8.
    assertEquals(0.1, probability(F2ExpressionFactory.and(a, b)), 1e-9)
    assertEquals(0.6, probability(F2ExpressionFactory.or(a, b)), 1e-9)
    assertEquals(0.8, probability(F1ExpressionFactory.not(b)), 1e-9)
    // the same event twice is one event
    assertEquals(0.5, probability(F2ExpressionFactory.and(a, event("a", 0.5))), 1e-9)
  }
}
