/*
 * Builds a small-business loan scorer as PDL text. Nine questions feed rules that turn each answer
 * or ratio into a score, and weights combine the scores into userScore. The FCF engine is asked to
 * find userScore, which is printed. Most derived values come from when-pairs or triples with
 * complementary conditions on one threshold, such as DTI < 0.2 and DTI >= 0.2.
 */
package net.sf.norlarex.fusie.examples

import net.sf.norlarex.fusie.input.pdl.PDLParser
import net.sf.norlarex.fusie.engine.fcf.FCFInferenceEngine
import net.sf.norlarex.fusie.ui.ConsoleUserInteraction

/**
 * The rules compare enum answers against the identifiers, such as "PurchaseExistingBusiness", not
 * the quoted texts beside them. Every use of funds other than buying an existing business scores
 * 85 instead of 100.
 */
object LoanarAdvicer {
  /**
   * With loanAmount 10000 and netProfit 2000, DTI = 5 and DTIScore = 20 / 5 = 4. Employees score 5
   * each, so 20 employees reach 100, the same value the > 20 branch gives. Government and
   * non-profit customers score 100, small businesses 50. A personal guarantee alone adds 100 * 0.2
   * = 20 points: with FileInputExample's answers and personalGuarantee true, userScore rises from
   * about 23.9 to 43.9, still not above 50. res needs userScore > 50, and the goal is userScore,
   * not res.
   */
  def main(args: Array[String]) {
      // Both ratio scores reach 100 at exactly 0.2, because 20.0 / 0.2 = 100, so the two branches
      // agree at the boundary. The four weights sum to 1.0, so userScore stays on the same scale
      // as the component scores. DTI is derived only when netProfit > 0; otherwise DTIScore is 0.
      // A profit of at least the gross sales scores 100, and no gross sales scores 0. With the answers in
      // FileInputExample, DTI = 10 gives DTIScore 2, LTV = 1 gives LTVScore 20, and
      // salesProfitScore = 100*1000/10000 = 10. cashBalance 10000 is still <= 10000, so
      // cashBalanceScore is 20. Employees give 5*5 = 25 and SmallBusiness gives 50. userScore is
      // then 4.5 + 8.13 + 11.25 + 0 ≈ 23.9, which is below 50, so res is not derived.
      val input = new PDLParser()
                  .parseProblem("""int loanAmount = min: 0 <- "What is loan amount? ($)"
        |int collateralValue = min: 0 <- "What is your collateral value? ($)"
        |enum useOfFounds = PurchaseExistingBusiness ("Purchase Existing Business") | PurchaseSellInventory ("Purchase Sell Inventory") | FinanceReceivables ("Finance Receivables") | GeneralCreditLine ("General Credit Line") <- "What is use of founds?"
        |int grossSales = min: 0 <- "What is your gross sales? ($)"
        |int netProfit <- "What is your net profit? ($)"
        |int cashBalance <- "What is your cash balance? ($)"
        |enum customerType = SmallBusiness ("Small Business") | GovernmentAgencies ("Government Agencies") | NonProfit ("Non-profit") <- "Who are your customers? ($)"
        |int numberOfEmployees = min: 0 <- "How many employees you have?"
        |bool personalGuarantee <- "Do you have personal guarantee?"
        |
        |when
        | netProfit > 0
        |then
        | DTI = loanAmount / netProfit
        |
        |when
        | netProfit <= 0
        |then
        | DTIScore = 0.0
        |
        |fact
        | LTV = loanAmount / collateralValue
        |
        |when
        | DTI < 0.2
        |then
        | DTIScore = 100.0
        |
        |when
        | DTI >= 0.2
        |then
        | DTIScore = 20.0 / DTI
        |
        |when
        | LTV < 0.2
        |then
        | LTVScore = 100.0
        |
        |when
        | LTV >= 0.2
        |then
        | LTVScore = 20.0 / LTV
        |
        |when
        | personalGuarantee
        |then
        | personalGuaranteeScore = 100
        |
        |when
        | !personalGuarantee
        |then
        | personalGuaranteeScore = 0
        |
        |when
        | useOfFounds == "PurchaseExistingBusiness"
        |then
        | useOfFoundsScore = 100
        |
        |when
        | useOfFounds == "PurchaseSellInventory" || useOfFounds == "FinanceReceivables" || useOfFounds == "GeneralCreditLine"
        |then
        | useOfFoundsScore = 85
        |
        |when
        | cashBalance <= 10000
        |then
        | cashBalanceScore = 20
        |
        |when
        | cashBalance > 10000
        |then
        | cashBalanceScore = 100
        |
        |when
        | netProfit < grossSales
        | grossSales > 0
        |then
        | salesProfitScore = (100*netProfit) / grossSales
        |
        |when
        | netProfit >= grossSales
        | grossSales > 0
        |then
        | salesProfitScore = 100
        |
        |when
        | grossSales == 0
        |then
        | salesProfitScore = 0
        |
        |when
        | netProfit > 10000
        |then
        | netProfitScore = 95
        |
        |when
        | customerType == "GovernmentAgencies"
        |then
        | customerTypeScore = 100
        |
        |when
        | customerType == "NonProfit"
        |then
        | customerTypeScore = 100
        |
        |when
        | customerType == "SmallBusiness"
        |then
        | customerTypeScore = 50
        |
        |when
        | numberOfEmployees <= 20
        |then
        | numberOfEmployeesScore = numberOfEmployees*5
        |
        |when
        | numberOfEmployees > 20
        |then
        | numberOfEmployeesScore = 100
        |
        |fact
        | finProfileWeight = 0.3
        | creditStatsWeight = 0.2
        | businessProfileWeight = 0.3
        | personalGuaranteeWeight = 0.2
        |
        |
        |fact
        | userScore = ((salesProfitScore + cashBalanceScore)/2.0)*finProfileWeight +  ((useOfFoundsScore + DTIScore + LTVScore)/3.0)*creditStatsWeight + ((customerTypeScore + numberOfEmployeesScore)/2.0)*businessProfileWeight + personalGuaranteeScore*personalGuaranteeWeight
        |
        |when
        | userScore > 50
        |then
        | res = "Accept"
        |
        |find userScore""".stripMargin, null, new ConsoleUserInteraction())               
                              
      // Prints the engine's result for the goal userScore through its toString.
      println(new FCFInferenceEngine().run(input))
  }

}
