package net.sf.norlarex.fusie.engine

import net.sf.norlarex.fusie.core.InferenceResult

/**
 * Variables, rules and the goal name all arrive bundled in the input.
 */
trait InferenceEngine {

  /**
   * Finds values of goal variable for given sequence of input values of required variables
   */
  def run(input: InferenceEngineInput): List[InferenceResult[Any]]
}
