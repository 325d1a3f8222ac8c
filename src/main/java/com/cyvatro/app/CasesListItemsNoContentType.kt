/*
 * Function object that returns null for every input, typed Nothing?.
 */
package com.cyvatro.app

object CasesListItemsNoContentType : (Any?) -> Nothing? {

    override fun invoke(it: Any?): Nothing? = null

}
