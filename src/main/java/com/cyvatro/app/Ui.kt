package com.cyvatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// ----- Colours: navy and gold follow the chosen Brand look -----------------
val navy: Color get() = Brand.current.primary
val gold: Color get() = Brand.current.accent
val teal = Color(0xFF0F766E)
val muted = Color(0xFF64748B)
val soft = Color(0xFFF1F5F9)
// The calendar spells them with capitals (the JVM names differ from the lower-case ones).
@get:JvmName("navyColor") val Navy: Color get() = navy
@get:JvmName("goldColor") val Gold: Color get() = gold
@get:JvmName("tealColor") val Teal: Color get() = teal
@get:JvmName("mutedColor") val Muted: Color get() = muted

@Composable
fun RmaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Brand.current.primary, secondary = Brand.current.accent,
            tertiary = teal, background = soft),
        content = content,
    )
}

// ----- JSON helpers ----------------------------------------------------------
/** The string at k, or "" when it is missing or null. */
fun str(o: JSONObject, k: String): String = if (o.isNull(k)) "" else o.optString(k)
@JvmName("strOf") fun JSONObject.str(k: String): String = str(this, k)

fun objects(a: JSONArray): List<JSONObject> = (0 until a.length()).map { a.getJSONObject(it) }
@JvmName("objectsOf") fun JSONArray.objects(): List<JSONObject> = objects(this)

/** "2026-03-20" (or "2026-03-20 10:30:00") as "Fri, 20 Mar 2026"; other text as it is. */
fun nice(date: String): String = try {
    SimpleDateFormat("EEE, d MMM yyyy", Locale.US).format(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date.take(10))!!)
} catch (_: Exception) { date }

/** A case's one-line summary: title, court and next date. */
fun caseLine(c: JSONObject): String = listOf(str(c, "title"), str(c, "court_name").ifBlank { str(c, "court") },
    str(c, "next_hearing_date").let { if (it.isBlank()) "" else "Next " + nice(it) })
    .filter { it.isNotBlank() }.joinToString(" · ")

// ----- Shared pieces -----------------------------------------------------------
/** One list row: title, body, and a note on the right; the colour marks its kind. */
@Composable
fun Item(title: String, body: String, sub: String? = null, color: Color = navy, onClick: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)
        .background(Color.White, RoundedCornerShape(10.dp))
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(4.dp).height(34.dp).background(color, RoundedCornerShape(2.dp)))
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, color = Color(0xFF0B1530))
            if (body.isNotBlank()) Text(body, color = muted, fontSize = 13.sp)
        }
        if (!sub.isNullOrBlank()) Text(sub, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 6.dp))
    }
}

/** A dashboard tile: a count and its label. */
@Composable
fun Stat(label: String, n: Int, modifier: Modifier = Modifier, color: Color = navy, onClick: () -> Unit) {
    Card(onClick, modifier, colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(12.dp)) {
            Text("$n", color = color, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(label, color = muted, fontSize = 12.sp)
        }
    }
}

/** Shows a Loader's data, or its progress, error or empty text. */
@Composable
fun <T> LoadBox(loader: Loader<T>, empty: String? = null, isEmpty: (T) -> Boolean = { false }, content: @Composable (T) -> Unit) {
    val d = loader.data
    loader.error?.let { Text(it, color = Color(0xFFB91C1C), modifier = Modifier.padding(12.dp)) }
    when {
        d == null -> if (loader.loading) CircularProgressIndicator(Modifier.padding(16.dp))
        empty != null && isEmpty(d) -> Text(empty, color = muted, modifier = Modifier.padding(16.dp))
        else -> content(d)
    }
}

/** A Loader that runs when first shown, when key changes and after each refresh. */
@Composable
fun <T> rememberLoader(key: Any? = Unit, block: suspend () -> T): Loader<T> {
    val loader = remember(key) { Loader(block) }
    LaunchedEffect(loader, loader.tick) { loader.run() }
    return loader
}
