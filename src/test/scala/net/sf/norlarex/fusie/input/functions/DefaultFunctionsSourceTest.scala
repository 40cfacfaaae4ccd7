/*
 * Checks that public instance methods registered under a name can be called from PDL as
 * name.method, and that the same name can't be registered twice.
 */
package net.sf.norlarex.fusie.input.functions

import org.junit.Test
import org.junit.Assert._
import net.sf.norlarex.fusie.core.InferenceResult
import net.sf.norlarex.fusie.engine.fcf.FCFInferenceEngine
import net.sf.norlarex.fusie.input.HashMapValuesSource
import net.sf.norlarex.fusie.input.pdl.PDLParser

class Prices {
  def discount(price: Double, percent: Int): Double = price * (100 - percent) / 100
}

class DefaultFunctionsSourceTest {

  @Test def registeredObjectMethodsAreCalledFromPdl() {
    val source = new DefaultFunctionsSource
    source.registerPublicNonStaticMethods("prices", new Prices)
    val input = new PDLParser().parseProblem("double p\n\nfact\n r = prices.discount(p, 10)\n\nfind r", source)
    input.variableValuesSource = new HashMapValuesSource(Map("p" -> Double.box(200.0)))
    // 200 with 10 percent off gives 200 * (100 - 10) / 100 = 180.0.
    assertEquals(List(new InferenceResult[Any](180.0, 1.0)), new FCFInferenceEngine().run(input))

    try {
      // prices is already registered, so registering it again throws IllegalArgumentException.
      source.registerPublicNonStaticMethods("prices", new Prices)
      fail()
    } catch {
      case e: IllegalArgumentException =>
    }
  }
}
