package net.sf.norlarex.fusie.ui

class ConsoleUserInteraction extends UserInteraction {

  /**
    * Shows question to user and waits for answer
    *
    * @param question - text of question
    * @param variants - possible answer variants. User can specify just ordinal number
    *                 of variant instead of full name
    * @return - answer from user
    */
  override def readValue(question: String, variants: List[String]): String = {
    println(question)

    // Stays null without variants; any typed line is then returned unchanged.
    var variantsMap: scala.collection.mutable.Map[String, String] = null
    if (variants != null) {
      import scala.collection.mutable.HashMap
      variantsMap = new HashMap[String, String]
      var i: Int = 1
      for (v <- variants) {
        variantsMap.update(i.toString, v)
        // Ordinals and trimmed texts share one map, so a later key overwrites an equal earlier
        // one.
        variantsMap.update(v.trim, v)
        i += 1
      }
    }
    // At end of input no answer can come, so the question is not asked again.
    def readAnswer = Option(readLine()).getOrElse(throw new java.io.EOFException("No answer: end of input"))
    var s: String = readAnswer
    if (variants != null) {
      var stopRepeat = false
      while (!stopRepeat) {
        // Returns the variant as given, untrimmed, not what was typed; input is trimmed before
        // lookup, and the prompt repeats until it matches.
        s = variantsMap.getOrElse(s.trim, null)
        if (s == null) {
          println("Incorrect value. Please enter value from list or it ordinal number from 1 to " + variants.size + ".")
          s = readAnswer
        } else {
          stopRepeat = true
        }
      }
    }
    s
  }

  override def showError(errorMessage: String): Unit = {
    println("ERROR: " + errorMessage)
  }
}
