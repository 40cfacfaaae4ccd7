package net.sf.norlarex.fusie.input.pdl

import scala.util.parsing.combinator.JavaTokenParsers
import net.sf.norlarex.fusie.core._
import net.sf.norlarex.fusie.core.expressions._
import net.sf.norlarex.fusie.core.statements._
import net.sf.norlarex.fusie.input.ast.operations.TypeUnsafeBinOp
import net.sf.norlarex.fusie.input.ast.functions.TypeUnsafeFuzzyBooleanFunc

class PDLParser extends JavaTokenParsers {
  
  def rule: PDLParser.this.Parser[Rule] = 
    saveMeta(() => opt(kwRule ~> identifier <~ eol) ~ (kwWhen ~eol ~> boolExpressions <~ eol) ~ (kwThen ~eol ~> assignments <~ eol) ~ opt(kwProb ~eol ~> expr  <~ eol) ^^ 
    { case optRule ~ be ~ a ~ optProb => 
      // A missing rule name is passed as null, and a missing probability defaults to 1.
      new Rule(optRule.getOrElse(null), be, a, optProb.getOrElse(new ValueExpression[Double](1)))
    })
  def assignments : PDLParser.this.Parser[List[AssignmentStatement[Any]]] = saveMeta(() => rep1sep(assignment, eol))
  
  /**
   * At least one condition is required, one per line.
   */
  def boolExpressions : PDLParser.this.Parser[List[Expression[Boolean]]] = saveMeta(() => rep1sep(boolExpr, eol))  
    
  // the longer match of the boolean and the plain expression wins
  def assignment : PDLParser.this.Parser[AssignmentStatement[Any]] =  saveMeta(() =>
        identifier ~ ("=" ~> boolExpr) ^^
    { case i ~ e =>  new AssignmentStatement(new Variable(i, classOf[Object]), e) }
  |||   identifier ~ ("=" ~> expr) ^^
    { case i ~ e =>  new AssignmentStatement(new Variable(i, classOf[Object]), e) })
    
  
  /**
   * && and || are read at the same level; how they combine is left to foldBool.
   */
  def boolExpr : PDLParser.this.Parser[Expression[Boolean]] = saveMeta(() =>
    boolTerm ~ rep(("&&" | "||") ~ boolTerm) ^^ 
    { case e ~ l => foldBool(e, l) } )
      
  /**
   * Alternatives are tried in order, so a comparison is attempted before the parenthesised, fuzzy
   * and literal forms.
   */
  def boolTerm : PDLParser.this.Parser[Expression[Boolean]] = saveMeta(() => 
        expr ~ (">=" | "<=" | ">" | "<" | "==" | "!=") ~ expr ^^ 
    { case e1 ~ op ~ e2 => new TypeUnsafeBinOp(e1, e2, op) }
    | "("~>boolExpr<~")"
    | fuzzyBoolTerm
    | boolValue) 
    
  /**
   * Form is `expr ~= name(shape, args...)`; the argument list after the shape may be empty.
   */
  def fuzzyBoolTerm : PDLParser.this.Parser[Expression[Boolean]] =
      (expr <~ "~=") ~ (identifier <~ "(") ~ (fuzzyCurveShape <~ ",") ~ (repsep(expr, ",") <~ ")") ^^
    { case e1 ~ op ~ fcs ~ args => 
      new TypeUnsafeFuzzyBooleanFunc(op, fcs, e1, args) }
}
