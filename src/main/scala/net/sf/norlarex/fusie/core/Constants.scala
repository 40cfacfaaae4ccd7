/*
 * Holds the tolerance used whenever Doubles or probabilities are compared for equality.
 */
package net.sf.norlarex.fusie.core

object Constants {
  val EPSILON: Double = 0.0001
}
