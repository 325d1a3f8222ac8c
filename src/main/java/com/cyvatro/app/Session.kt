/*
 * Holds the signed-in user's token, kind, name and email in memory and mirrors them to the
 * "rma_session" preferences. init must run before save, because save writes through appContext,
 * which only init sets. clear checks for that and still resets memory without it. signedIn depends
 * only on the token, and isStaff only on kind.
 */
package com.cyvatro.app

import android.content.Context
import org.json.JSONObject

/** In-memory + persisted auth session. */
object Session {
    var token: String? = null
        private set
    var kind: String = ""
        private set
    var name: String = ""
        private set
    var email: String = ""
        private set

    val signedIn: Boolean get() = token != null

    private lateinit var appContext: Context

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        val p = appContext.getSharedPreferences("rma_session", Context.MODE_PRIVATE)
        token = p.getString("token", null)
        kind = p.getString("kind", "") ?: ""
        name = p.getString("name", "") ?: ""
        email = p.getString("email", "") ?: ""
    }

    /**
     * optString gives an empty string for absent keys, so a user object without "kind" leaves
     * isStaff false.
     */
    fun save(token: String, user: JSONObject) {
        this.token = token
        kind = user.optString("kind")
        name = user.optString("name")
        email = user.optString("email")
        appContext.getSharedPreferences("rma_session", Context.MODE_PRIVATE).edit()
            .putString("token", token)
            .putString("kind", kind)
            .putString("name", name)
            .putString("email", email)
            .apply()
    }

    fun clear() {
        token = null; kind = ""; name = ""; email = ""
        if (::appContext.isInitialized) {
            appContext.getSharedPreferences("rma_session", Context.MODE_PRIVATE).edit().clear().apply()
        }
    }

    val isStaff: Boolean get() = kind == "staff"
}
