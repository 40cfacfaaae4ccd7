package net.sf.norlarex.fusie.core.expressions.fuzzy

import net.sf.norlarex.fusie.core.expressions.fuzzy.MembershipFunctionShapePartType.MembershipFunctionShapePartType

/**
 * Source of probabilities for fuzzy logic membership functions
 *
 * @param shape - shape of membership function which is acts like a source of probability for its points
 */
class MembershipFunctionProbabilitySource(val shape:List[MembershipFunctionShapePartType]) {

  /**
   * Computes probability for function's point by its index. Point with index 0 is a start point of first shape part,
   * point with index 1 is its end point and start point of next part (if exist)
   *
   * @param pointIndex index of point for which probability should be computed
   * @return computed probability
   */
  def getProbability(pointIndex:Int):Double = {
    // prevPartType ends as the type of the run holding the point, so an empty shape leaves it null
    // and the match throws MatchError.
    var prevPartType:MembershipFunctionShapePartType = null
    var oneTypePartsCountForTargets = 0
    var consecutiveOneTypePartsCount = 1

    var shapeIterator = shape.iterator
    var stopSearch= false

    var i = 0
    while(!stopSearch && i<shape.size) {
      val currPartType = shapeIterator.next()

      if (prevPartType == currPartType) {
        consecutiveOneTypePartsCount = consecutiveOneTypePartsCount + 1;
      } else {
        // A point on a boundary belongs to the run that starts there, so the search stops only
        // past it.
        if (pointIndex<i) {
          stopSearch = true
        } else {
          consecutiveOneTypePartsCount = 1
        }
      }

      if (i == pointIndex) {
        oneTypePartsCountForTargets = consecutiveOneTypePartsCount;
      }

      if (!stopSearch) {
        prevPartType = currPartType
      }

      i = i + 1
     }

     var notInEnd = 1
     if (pointIndex>=shape.size) {
       oneTypePartsCountForTargets = consecutiveOneTypePartsCount
       notInEnd = 0
     }

     // Position within the run, from 0 to 1. Example: [GROWTH, GROWTH, DECREASE] gives points 0,
     // 0.5, 1, 0.
     var pos = ((oneTypePartsCountForTargets - notInEnd).asInstanceOf[Double]) / consecutiveOneTypePartsCount

     prevPartType match {
       case MembershipFunctionShapePartType.GROWTH => {
         return pos
       }
       case MembershipFunctionShapePartType.DECREASE => {
         return 1.0 - pos
       }
     }

 }

}
