package net.sf.norlarex.fusie

import java.io.{ByteArrayOutputStream, PrintStream, Reader}
import scala.collection.mutable.ListBuffer
import net.sf.norlarex.fusie.core.InferenceResult
import net.sf.norlarex.fusie.engine.fcf.FCFInferenceEngine
import net.sf.norlarex.fusie.input.HashMapValuesSource
import net.sf.norlarex.fusie.input.pdl.PDLParser

/**
 * Test helpers: solves PDL text with values from a map, or runs a console program on answers.
 */
object Problems {

  def solve(pdl: String, values: (String, Any)*): List[InferenceResult[Any]] = {
    val input = new PDLParser().parseProblem(pdl.stripMargin)
    input.variableValuesSource = new HashMapValuesSource(values.toMap.asInstanceOf[Map[String, Object]])
    new FCFInferenceEngine().run(input)
  }

  /**
   * Runs a console program and returns what it printed. Each answer is given to the question that
   * holds its key, whenever that question is the last one printed, since the engine may ask
   * questions whose rules tie in either order. Answers to one key are given in order.
   */
  def console(answers: (String, String)*)(program: => Unit): String = {
    val out = new ByteArrayOutputStream()
    val left = ListBuffer(answers: _*)
    val in = new Reader {
      def read(buf: Array[Char], off: Int, len: Int): Int = {
        val printed = out.toString
        val asked = left.filter(a => printed.contains(a._1))
        if (asked.isEmpty) -1 else {
          val answer = asked.maxBy(a => printed.lastIndexOf(a._1))
          left -= answer
          val line = answer._2 + "\n"
          line.getChars(0, line.length, buf, off)
          line.length
        }
      }
      def close() {}
    }
    Console.withOut(new PrintStream(out, true))(Console.withIn(in)(program))
    out.toString
  }
}
