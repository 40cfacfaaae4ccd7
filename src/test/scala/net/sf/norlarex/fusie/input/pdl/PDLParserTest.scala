/*
 * Checks what PDLParser rejects and how it types arithmetic and function calls. rejection returns
 * the ParsingException a problem raises, and withRule builds a one-rule problem, so cases differ
 * only in condition or conclusion. The last tests solve problems to check int-to-double widening
 * and late function resolution.
 */
package net.sf.norlarex.fusie.input.pdl

import org.junit.Test
import org.junit.Assert._
import net.sf.norlarex.fusie.core.InferenceResult
import net.sf.norlarex.fusie.input.exceptions._
import net.sf.norlarex.fusie.input.pdl.exceptions.{FunctionCallParsingException, FunctionNotProvidedException}
import net.sf.norlarex.fusie.Problems.solve

class PDLParserTest {

  /**
   * Catching the base class lets each test check the exact subclass or cast to it to read its
   * fields.
   */
  private def rejection(pdl: String): ParsingException = try {
    new PDLParser().parseProblem(pdl.stripMargin)
    throw new AssertionError("accepted: " + pdl)
  } catch {
    case e: ParsingException => e
  }

  /** A problem on double t whose one rule reads the condition and assigns the conclusion. */
  private def withRule(condition: String, conclusion: String) =
    "double t\n\nwhen\n " + condition + "\nthen\n " + conclusion + "\n\nfind x"

  @Test def syntaxErrorGivesPosition() {
    val e = rejection(withRule("t >", "x = 1"))
    assertEquals(classOf[ParsingException], e.getClass)
    assertTrue(e.getMessage, e.getMessage.startsWith("[4."))
  }

  @Test def variablesMustBeDefinedOnceAndNotAssigned() {
    // q is used but never declared, and the message locates it by line and column.
    val undefined = rejection(withRule("q > t", "x = 1")).asInstanceOf[NotDefinedVariablesException]
    assertEquals(Set("q"), undefined.names)
    assertTrue(undefined.getMessage, undefined.getMessage.contains("[line: 4, col:1] q"))

    // The extra double t line declares t a second time.
    val duplicate = rejection("double t\n" + withRule("t > 1.0", "x = 1"))
    assertEquals(Set("t"), duplicate.asInstanceOf[AlreadyDefinedVariablesException].names)

    // t is an input variable, so assigning it in a conclusion is refused.
    val assigned = rejection(withRule("t > 1.0", "t = 2.0"))
    assertEquals(Set("t"), assigned.asInstanceOf[DefinedVariablesInConclusionsException].names)
  }

  @Test def typesMustMatch() {
    // Comparing the double t with a string literal has no common type.
    assertEquals(classOf[TypeMismatchException], rejection(withRule("t > \"a\"", "x = 1")).getClass)

    // x is assigned an int by one fact and a string by another, which can't be cast.
    val cast = rejection("double t\n\nfact\n x = 1\n\nfact\n x = \"s\"\n\nfind x")
    assertEquals("x", cast.asInstanceOf[AssignmentTypeCastException].varName)

    // x and y are each assigned only from the other, so neither type can be inferred and both
    // names are reported.
    val cycle = rejection("double t\n\nfact\n x = y\n\nfact\n y = x\n\nfind x")
    assertEquals(Set("x", "y"), cycle.asInstanceOf[UnableToInferTypesForAssignementsException].names)
  }

  @Test def functionsMustExistWithTheirArgumentCount() {
    // Foo.bar is not provided, and Math.abs is called with two arguments instead of one.
    val unknown = rejection(withRule("t > 1.0", "x = Foo.bar(t)"))
    assertEquals("Foo.bar", unknown.asInstanceOf[FunctionNotProvidedException].funcName)

    val arguments = rejection(withRule("t > 1.0", "x = Math.abs(t, t)"))
    assertEquals("Math.abs", arguments.asInstanceOf[FunctionCallParsingException].funcName)
  }

  @Test def fuzzyPointsMustFitTheShape() {
    // A /\ shape has two parts and so needs three points, but only two are given.
    val e = rejection(withRule("t ~= linear(/\\, 10, 20)", "x = 1"))
    assertEquals(classOf[ParsingException], e.getClass)
    assertTrue(e.getMessage, e.getMessage.contains("count of points (actual 2)"))
  }

  @Test def arithmeticPromotesIntToDoubleAfterIntegerDivision() {
    // 7 / 2 stays integral (3) and is then widened to add to the double 1.5
    val res = solve(withRule("t > 0.0", "x = Math.abs(-t) + n / 2").replace("double t", "double t\nint n"),
      "t" -> 1.5, "n" -> 7)
    // abs(-1.5) = 1.5 plus the widened 3 gives 4.5.
    assertEquals(List(new InferenceResult[Any](4.5, 1.0)), res)

    // x is typed double by the first rule, so the second rule's 1 is widened and x stays double
    val widened = solve(withRule("t > 1.0", "x = 1.5").replace("find", "when\n t <= 1.0\nthen\n x = 1\n\nfind"),
      "t" -> 0.5)
    // t = 0.5 fires only the second rule, so x is its 1 widened to 1.0.
    assertEquals(List(new InferenceResult[Any](1.0, 1.0)), widened)
  }

  @Test def conclusionTypedByAnotherRuleStillResolvesItsFunction() {
    // x is typed by the first fact before y is typed, so the call is rewritten after the loop
    val res = solve("double t\n\nfact\n x = 5.0\n\nwhen\n t < 0.0\nthen\n x = Math.abs(y)\n\nfact\n y = t\n\nfind x",
      "t" -> -2.0)
    // t = -2.0 fires both: the fact gives 5.0 and the rule gives abs(-2.0) = 2.0, each with 0.5.
    assertEquals(Set(new InferenceResult[Any](5.0, 0.5), new InferenceResult[Any](2.0, 0.5)), res.toSet)
  }
}
