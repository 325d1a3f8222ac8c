/*
 * Click handler that passes a case object's integer "id" to onCase.
 */
package com.cyvatro.app

import org.json.JSONObject

internal class CasesListCaseClick (

    private val onCase: (Int) -> Unit,

    private val c: JSONObject,

) : () -> Unit {

    override fun invoke() = onCase(c.getInt("id"))

}
