/*
 * Lets staff pick a text file, reads it whole as UTF-8, and posts it to "staff/mycases-import"
 * twice: first with "check" set to get a plan, then without it to import. The plan is grouped into
 * add, exists and bad rows. The screen owns the busy, plan and msg states and hands them to
 * importMyCases, which fills them in. The Import button appears only while a plan is held, and a
 * successful import clears that plan.
 */
package com.cyvatro.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Sends the picked file to the server with "check" set and stores the returned import plan. */
private suspend fun importMyCases(file: String, busy: MutableState<Boolean>, plan: MutableState<JSONObject?>, msg: MutableState<String?>) {
    busy.value = true
    try {
        // If the call throws ApiException, plan keeps whatever it held before and only msg
        // changes.
        plan.value = Api.post("staff/mycases-import", mapOf("file" to file, "check" to 1))
    } catch (e: ApiException) {
        msg.value = e.message
    }
    busy.value = false
}

/** The import page: pick a file, see the plan that check answers, then import it. */
@Composable
internal fun ImportCasesScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val plan = remember { mutableStateOf<JSONObject?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    var file by remember { mutableStateOf("") }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            // Clears the error or result text from the previous pick before the new check starts.
            msg.value = null
            file = withContext(Dispatchers.IO) {
                // A null stream becomes an empty string, and that empty text is still sent for
                // checking.
                ctx.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            }
            importMyCases(file, busy, plan, msg)
        }
    }
    Scroll {
        Text("Import cases from a file: one case a line — case number, title, court, client e-mail, next date.", color = muted)
        Button({ pick.launch(arrayOf("*/*")) }, Modifier.padding(vertical = 8.dp), enabled = !busy.value) { Text("Choose a file") }
        msg.value?.let { Text(it, color = Color(0xFFB91C1C)) }
        plan.value?.let { p ->
            for ((key, label) in listOf("add" to "Will be added", "exists" to "Already there", "bad" to "Cannot be read")) {
                // A missing key yields an empty list, so the heading still shows with a count of
                // 0.
                val rows = p.optJSONArray(key)?.objects().orEmpty()
                Text("$label · ${rows.size}", color = muted, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                rows.forEach { Item(str(it, "case_number").ifBlank { "Line ${it.optInt("line")}" }, str(it, "title").ifBlank { str(it, "reason") }) }
            }
            // Enabled only when nothing is running and the "add" array, if present, is not of
            // length 0.
            Button({
                scope.launch {
                    busy.value = true
                    try {
                        // Re-sends the file text kept from the pick, without "check", so the
                        // server performs the import.
                        val r = Api.post("staff/mycases-import", mapOf("file" to file))
                        val n = r.optInt("added")
                        // For example, n = 1 gives "Imported 1 case." and n = 3 gives "Imported 3
                        // cases."; clearing plan hides the lists and this button.
                        msg.value = "Imported $n case${if (n == 1) "" else "s"}."; plan.value = null
                    } catch (e: ApiException) { msg.value = e.message }
                    busy.value = false
                }
            }, Modifier.padding(top = 8.dp), enabled = !busy.value && p.optJSONArray("add")?.length() != 0) { Text("Import") }
        }
    }
}
