/*
 * Holds the selectable colour-and-logo themes and the active one as Compose state, so UI reading
 * current recomposes when it changes. init restores the saved key from the "brand" preferences and
 * should run before the UI first reads current, or the first theme shows. choose updates the
 * state, saves the key, then tries to switch the home-screen icon to match.
 */
package com.cyvatro.app

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * Colour + logo themes for the app. The user picks one. Each theme also has a
 * matching launcher component (alias) so the home-screen icon changes too.
 */
object Brand {

    data class Look(
        val key: String,
        val label: String,
        val note: String,
        val primary: Color,
        val accent: Color,
        val logo: Int,
        val alias: String,
    )

    val all = listOf(
        Look("navy_gold",  "Navy + gold",   "Matches the website",        Color(0xFF0B1530), Color(0xFFD9A95A), R.drawable.logo_navy_gold, "LogoNavyGold"),
        Look("blue",       "Blue",          "Bright and modern",          Color(0xFF0A6FB0), Color(0xFF38BDF8), R.drawable.logo_blue, "LogoBlue"),
        Look("royal",      "Royal blue",    "Classic and formal",         Color(0xFF1E3A8A), Color(0xFF93C5FD), R.drawable.logo_royal, "LogoRoyal"),
        Look("teal",       "Teal",          "Calm and fresh",             Color(0xFF0F5F59), Color(0xFF5EEAD4), R.drawable.logo_teal, "LogoTeal"),
        Look("maroon",     "Maroon + gold", "Traditional and strong",     Color(0xFF6B1426), Color(0xFFD9A95A), R.drawable.logo_maroon, "LogoMaroon"),
        Look("black_gold", "Black + gold",  "Most premium",               Color(0xFF111111), Color(0xFFD9A95A), R.drawable.logo_black_gold, "LogoBlackGold"),
    )

    var current by mutableStateOf(all[0])
        private set

    fun init(ctx: Context) {
        val key = ctx.getSharedPreferences("brand", Context.MODE_PRIVATE).getString("look", "navy_gold")
        // A missing or unknown stored key falls back to the first theme, so a removed theme never
        // leaves current unset.
        current = all.firstOrNull { it.key == key } ?: all[0]
    }

    fun choose(ctx: Context, look: Look) {
        current = look
        // apply() saves in the background; current is already updated, so the UI changes at once.
        ctx.getSharedPreferences("brand", Context.MODE_PRIVATE).edit().putString("look", look.key).apply()

        // Switch the launcher icon to match — enable the chosen alias, disable the rest.
        val pm = ctx.packageManager
        // Every alias is set on each call, not just the new one, so exactly one is left enabled
        // whatever was enabled before.
        all.forEach { l ->
            try {
                // The alias class is built from the fixed prefix, e.g. "LogoBlue" becomes
                // com.cyvatro.app.LogoBlue. Each call has its own try, so one failing alias does
                // not stop the rest.
                pm.setComponentEnabledSetting(
                    ComponentName(ctx.packageName, "com.cyvatro.app.${l.alias}"),
                    if (l.key == look.key) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
            } catch (_: Exception) { }
        }
    }
}
