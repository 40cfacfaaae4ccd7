package net.sf.norlarex.fusie.input.functions

/**
 * This is source of functions for FUSIE runtime
 */
trait FunctionsSource {

    /**
     * returns all possible functions with specified name
     */
    def getFunctions(name: String): List[Function]
}
