package net.sf.norlarex.fusie.input.pdl

import net.sf.norlarex.fusie.core.Variable
import net.sf.norlarex.fusie.core.expressions._
import net.sf.norlarex.fusie.input.ast.functions._
import net.sf.norlarex.fusie.input.ast.operations.TypeUnsafeUnaryOp

import scala.util.parsing.combinator._

class PDLParser extends JavaTokenParsers {

  /**
   * Matches one or more slash or backslash characters.
   */
  def fuzzyCurveShape: Parser[String] = "[\\\\/]+".r

  /**
   * Alternatives are tried in order, so functionCall must stay before identifier or a call's name
   * would be taken as a variable.
   */
  def boolValue: Parser[Expression[Any]] = saveMeta(
    kwTrue ^^ { _ => new ValueExpression(true) }
    | kwFalse ^^ { _ => new ValueExpression(false) }
    | functionCall
    | identifier ^^ { x => new VariableExpression(new Variable(x, classOf[Any])) }
    | "!" ~> "(" ~> boolExpr <~ ")" ^^ { b => new TypeUnsafeUnaryOp(b, "!") }
    | "("~>boolExpr<~")"
    | "!"~>boolValue ^^ { b => new TypeUnsafeUnaryOp(b, "!") })

  def expr: Parser[Expression[Any]] = saveMeta(
    term ~ rep(("+" | "-") ~ term) ^^ { case t ~ l => fold(t, l) })

  def term: Parser[Expression[Any]] = saveMeta(
    negFactor ~ rep(("*" | "/" | "%") ~ negFactor) ^^ { case f ~ l => fold(f, l) })

  /**
   * Only one leading minus is accepted, so "--x" fails.
   */
  def negFactor: Parser[Expression[Any]] = saveMeta(
    opt("-") ~ factor ^^ {
      case optNeg ~ f => {
        if (optNeg.isDefined)
          new TypeUnsafeUnaryOp(f, "-")
        else
          f
      }
    })

  def factor: Parser[Expression[Any]] = saveMeta(
    doubleNumber ^^ { d => new ValueExpression(d) }
      | intNumber ^^ { i => new ValueExpression(i) }
      | functionCall
      | identifier ^^ { v => new VariableExpression(new Variable(v, classOf[Any])) }
      | stringConstant ^^ { s => new ValueExpression(s) }
      | "(" ~> expr <~ ")")

  def functionCall: Parser[Expression[Any]] = saveMeta(
    identifier ~ ("(" ~> repsep(boolExpr ||| expr, ",") <~ ")") ^^ {
      case name ~ args => new TypeUnsafeFunc(name, args)
    })

  def eols: Parser[String] = {
    // Returns only the first eol's text.
    eol <~ rep(eol | whiteSpace)
  }

}
