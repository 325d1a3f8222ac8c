package com.cyvatro.app

import org.json.JSONObject

/** Navigation callbacks used by the calendar screen. */
class CalNav(
    val onCase: (Int) -> Unit,
    val onTask: (JSONObject) -> Unit,
    val onAppt: (JSONObject) -> Unit,
    val onEnquiries: () -> Unit,
)
