package net.sf.norlarex.fusie.ui

/**
  * Interface to interact with user. You can substitute any implementation you want and
  * use this tool not from console but, for example, from Swing application
  * 
  */
trait UserInteraction {

   /**
     * Shows question to user and waits for answer
     * 
     * @param question - text of question
     * @param variants - possible answer variants. User can specify just ordinal number
     * of variant instead of full name 
     * 
     * @return - answer from user
     */
  def readValue(question: String, variants: List[String] = null): String

  /**
    * Tell user about error
    * @param errorMessage - error message
    */
  def showError(errorMessage: String)
}
