/*
 * Turns spoken or typed requests into editable cards and books them through the office server's
 * "staff/board" endpoint. In boardScreenHeard, a bare confirmation starts creating every pending
 * card and any other text goes to boardScreenUnderstand. That function posts the sentence with the
 * pending cards, and the server's cards replace them. A correction to one field, spoken or typed,
 * is stored in that card's answers and the card is posted again by boardScreenRecheck. Board state
 * lives in remembered MutableState holders that are handed to the top-level functions, so their
 * writes reach the UI. Pending cards are saved to SharedPreferences after each server round trip
 * and restored on the next launch.
 */
package com.cyvatro.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The board is voice-first. One tap, one long sentence carrying one or more
 * requests. The office server splits it into cards; "Create all" books every
 * pending card at once.
 */

private val TYPES = linkedMapOf(
    "task" to "Task", "appointment" to "Appointment",
    "case" to "New case", "hearing" to "Hearing"
)
/**
 * Icons are keyed by the same type codes as TYPES, and a type with no icon shows a bullet.
 */
private val ICONS = mapOf(
    "task" to "☑", "appointment" to "📅", "case" to "📁", "hearing" to "⚖"
)

// Spoken confirmations that mean "create everything now".
private val OK_WORDS = Regex("^(ok(ay)?|yes|create( all| them| it)?|go|done|" +
    "ঠিক আছে|ওকে|হ্যাঁ|ठीक है|हाँ|हां|ओके)$")

/**
 * Each remembered holder survives recomposition, and the holder objects themselves (hintS, busyS,
 * langS, talkS, ttsS) are passed on, so functions outside the composable write state this UI
 * reads.
 */
@Composable
fun BoardScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The "board" preferences hold the language tag, the talk switch and the pending cards under
    // "cards2".
    val sp = remember { ctx.getSharedPreferences("board", Context.MODE_PRIVATE) }

    // A snapshot list, so adding, clearing or removing cards recomposes the list below.
    val cards = remember { mutableStateListOf<SpokenCard>() }
    val hintS = remember { mutableStateOf("Tap 🎤 and say everything in one go — " +
        "e.g. “Task review the plaint connected with TS 120 of 2024 on Friday, give it to Kiran. " +
        "Also an appointment with Sunil Roy Monday 5 pm.”") }
    var hint by hintS
    // boardScreenUnderstand sets this while the server interprets a sentence, and it disables 🎤
    // Speak and ✔ Create all.
    val busyS = remember { mutableStateOf(false) }
    val busy by busyS

    // One speech language for the whole board. Default is English; the
    // chosen language is remembered across sessions.
    val langS = remember {
        // A stored "lang" tag wins. Without one, a true "bn" flag picks "bn-IN", otherwise
        // "en-IN".
        mutableStateOf(sp.getString("lang", null)
            ?: if (sp.getBoolean("bn", false)) "bn-IN" else "en-IN")
    }
    val lang by langS
    val langMenuS = remember { mutableStateOf(false) }
    var langMenu by langMenuS
    // bn only chooses the short Bengali prompt on the Speak button, and every other language gets
    // the English prompt.
    val bn = lang == "bn-IN"
    // Spoken replies are on unless switched off, and the choice is kept as "talk".
    val talkS = remember { mutableStateOf(sp.getBoolean("talk", true)) }
    var talk by talkS
    var typed by remember { mutableStateOf("") }
    // Names the card and field key whose typed-correction dialog is open, and null means no
    // dialog.
    var fixing by remember { mutableStateOf<Pair<SpokenCard, String>?>(null) }
    var fixValue by remember { mutableStateOf("") }
    // Set just before a field's 🎤 opens the recogniser, so the result is routed into that field
    // instead of being treated as a new sentence.
    var speakingField by remember { mutableStateOf<Pair<SpokenCard, String>?>(null) }
    var showGuide by remember { mutableStateOf(false) }
    // Stays null until the engine reports SUCCESS, so until then boardScreenSay says nothing.
    val ttsS = remember { mutableStateOf<TextToSpeech?>(null) }
    var tts by ttsS

    // ── voice in / out ──────────────────────────────────────────────────
    DisposableEffect(Unit) {
        // Declared before construction so the init callback can publish this same engine. On
        // leaving composition the engine is stopped and shut down, even if it never became ready.
        var engine: TextToSpeech? = null
        engine = TextToSpeech(ctx) { s -> if (s == TextToSpeech.SUCCESS) tts = engine }
        onDispose { engine?.stop(); engine?.shutdown() }
    }

    // The board's logic lives in the boardScreen* functions below; these name it for the UI.
    suspend fun heard(said: String) = heardSpeech(said, cards, sp, hintS, talkS, ttsS, langS, busyS)
    suspend fun createAll() = createAllSpeech(cards, sp, hintS, talkS, ttsS, langS)

    // Only the first result is used, since the request asks for one. A cancelled or silent attempt
    // yields a blank string.
    val speech = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val said = res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull().orEmpty()
        val target = speakingField
        // Cleared before any work, so the next plain 🎤 Speak is not mistaken for a field answer.
        speakingField = null
        if (said.isBlank()) {
            hint = "I did not hear anything. Tap 🎤 and speak again."
        } else scope.launch {
            if (target != null) {
                // An answer spoken for one field goes into that field, then the card is checked again.
                val (card, key) = target
                card.answers.put(key, said)
                // The recheck saves the board itself once the server has replied.
                boardScreenRecheck(cards, sp, card)
            } else heardSpeech(said, cards, sp, hintS, talkS, ttsS, langS, busyS)
        }
    }

    fun listen(prompt: String) {
        // Any reply still being spoken is cut off before the recogniser opens.
        tts?.stop()
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // The recogniser listens in the board's language.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
            putExtra(RecognizerIntent.EXTRA_PROMPT, prompt)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        // launch throws when no activity handles speech recognition, and the typing box stays
        // available as the other way in.
        try { speech.launch(intent) }
        catch (x: ActivityNotFoundException) {
            hint = "This phone has no speech service. Install or update the Google app, or type in the box below."
        }
    }

    // ── persistence: open again = your boxes are back ───────────────────
    LaunchedEffect(Unit) {
        // Only cards not yet created are ever stored here, as written by boardScreenSave.
        val saved = sp.getString("cards2", null)
        if (!saved.isNullOrBlank()) try {
            // A parse error anywhere in the array happens before addAll, so in that case no saved
            // card is shown at all.
            val arr = JSONArray(saved)
            // Every saved card is read and shown before the first recheck, whose save would
            // otherwise store only the cards restored so far.
            val restored = (0 until arr.length()).map { SpokenCard(arr.getJSONObject(it)) }
            cards.addAll(restored)
            // Rechecks run one after another, each suspending until its server reply.
            for (c in restored) {
                // Restored cards are checked against the server again.
                boardScreenRecheck(cards, sp, c)
            }
            // The hint changes only when at least one card came back.
            if (cards.isNotEmpty())
                hint = "Your cards from last time are below. Speak to add or correct, or tap ✔ Create all."
        } catch (e: Exception) {
            // Unreadable saved cards are ignored.
        }
    }

    // ── UI ──────────────────────────────────────────────────────────────────
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Disabled while busyS is set, and the prompt depends only on whether the board
            // language is Bengali.
            Button(
                onClick = { listen(if (bn) "বলুন…" else "Speak — I stop when you pause") },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = navy),
                modifier = Modifier.weight(1f).heightIn(min = 52.dp)
            ) {
                Text(if (busy) "⏳ Understanding…" else "🎤 Speak",
                     fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            Box {
                OutlinedButton(onClick = { langMenu = true }) {
                    // Shows the name before any bracket, so "বাংলা (Bengali)" becomes "বাংলা ▾". A
                    // tag missing from SPEAK_LANGS shows "English".
                    Text((SPEAK_LANGS.find { it.first == lang }?.second ?: "English")
                        .substringBefore(" (") + " ▾")
                }
                DropdownMenu(expanded = langMenu, onDismissRequest = { langMenu = false }) {
                    LanguageMenuItems(sp, langS, langMenuS)
                }
            }
            // Turning talk off stores the choice at once and silences any reply in progress.
            OutlinedButton(
                onClick = {
                    talk = !talk; sp.edit().putBoolean("talk", talk).apply()
                    if (!talk) tts?.stop()
                },
                contentPadding = PaddingValues(horizontal = 10.dp)
            ) { Text(if (talk) "🔊" else "🔇") }
        }
        Text(hint, color = navy, fontSize = 14.sp,
             modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))

        // Typing box for those who prefer it
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Sending captures the text and empties the box before the coroutine starts, so the
            // text is sent once even if the field is edited meanwhile.
            OutlinedTextField(typed, { typed = it }, singleLine = true,
                placeholder = { Text("English, English with a few Bengali words, or Bengali written in English letters…") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(
                    onSend = { val s = typed; typed = ""; scope.launch { heard(s) } }),
                modifier = Modifier.weight(1f))
            // Send needs non-blank text and no sentence already being understood.
            TextButton(
                onClick = { val s = typed; typed = ""; scope.launch { heard(s) } },
                enabled = typed.isNotBlank() && !busy
            ) { Text("Send") }
        }

        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { showGuide = !showGuide }) {
                Text(if (showGuide) "Hide guide" else "How to speak")
            }
            Spacer(Modifier.weight(1f))
            // Appears only when some card is created, and removes only those cards.
            if (cards.any { it.created != null }) {
                // The save that follows stores the same pending cards as before, because created
                // cards are never saved.
                TextButton(onClick = {
                    cards.removeAll { it.created != null }
                    boardScreenSave(cards, sp); hint = "Cleared — the records themselves are kept."
                }) { Text("Clear") }
            }
            // Enabled while at least one card is still pending.
            Button(onClick = { scope.launch { createAll() } },
                enabled = !busy && cards.any { it.created == null },
                colors = ButtonDefaults.buttonColors(containerColor = teal)) {
                Text("✔ Create all")
            }
        }

        if (showGuide) Card(Modifier.padding(horizontal = 12.dp)) {
            Column(Modifier.padding(14.dp)) {
                Text("How to speak", fontWeight = FontWeight.SemiBold, color = navy)
                Text("Long sentences are fine — one or many. Say each item's own detail with it, or as a follow-up.", fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                Text("✔  “Task review the plaint connected with OS 536 of 2024 on Friday, give it to Kiran. An appointment with Sunil Roy on Monday 5 pm.”",
                     color = teal, fontSize = 13.sp)
                Text("✔  “New case, client Arun Sen, nature destruction, police station Bidhanagar.”", color = teal, fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                Text("Tap 🎤 beside any field to speak just that one value. Speak a full sentence to correct a card, then finish it with ✔ Create.", fontSize = 13.sp)
            }
        }

        // Tapping the empty-board text also starts listening.
        if (cards.isEmpty()) {
            Text("No cards yet. Tap 🎤 Speak.", modifier = Modifier.padding(24.dp)
                .clickable { listen("Speak — I stop when you pause") }, color = muted)
        }

        // ── the boxes ───────────────────────────────────────────────────────
        LazyColumn(
            Modifier.weight(1f), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Keying by card.key lets each card keep its own menu state when boardScreenUnderstand
            // rebuilds the list. LazyColumn requires these keys to be unique.
            itemsIndexed(cards, key = { _, it -> it.key }) { i, card ->
                CardView(i, card,
                    onType = TypeSelectedCallback(card, scope, cards, sp),
                    onDelete = RemoveCardAction(cards, card, sp),
                    onCreate = { scope.launch { boardScreenCreate(cards, sp, card) } },
                    onEdit = { key -> fixing = card to key; fixValue = "" },
                    onSay = { key -> speakingField = card to key
                        listen("Speak — I stop when you pause") })
            }
        }
    }

    // Edit dialog (typed corrections)
    fixing?.let { (card, key) ->
        val label = card.preview.firstOrNull { it.first == key }?.second ?: key
        // The title is the field's preview label, or the raw key if the preview lacks it. OK with
        // a blank value just closes the dialog and leaves the card unchanged.
        AlertDialog(
            onDismissRequest = { fixing = null },
            title = { Text(label) },
            text = { OutlinedTextField(fixValue, { fixValue = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(
                    if (key == "type") (TYPES[card.type] ?: "Task")
                    else "What should this say?") }) },
            confirmButton = { TextButton(onClick = {
                val v = fixValue.trim()
                if (v.isNotEmpty()) {
                    // A "type" entry replaces the card's type code exactly as typed, and any other
                    // key becomes an answer sent to the server on recheck.
                    if (key == "type") card.type = v else card.answers.put(key, v)
                    // Removed at once, so the red line clears before the recheck's reply arrives.
                    card.missing -= key
                    scope.launch { boardScreenRecheck(cards, sp, card) }
                    // Saves immediately with the new value, and the recheck saves again when it
                    // finishes.
                    boardScreenSave(cards, sp)
                }
                fixing = null
            }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { fixing = null }) { Text("Cancel") } }
        )
    }
}

/**
 * Renders one card with a numbered header and type menu, then the sentence it came from and one
 * tappable line per preview field. Below these it shows either a Create button or, once created,
 * the label the server returned.
 */
@Composable
private fun CardView(
    i: Int, card: SpokenCard,
    onType: (String) -> Unit, onDelete: () -> Unit,
    onCreate: () -> Unit, onEdit: (String) -> Unit, onSay: (String) -> Unit
) {
    // Once created, the card is read-only: no type menu, delete, field editing, per-field 🎤 or
    // missing highlight.
    val done = card.created != null
    // The card's type is picked from a menu.
    var menu by remember { mutableStateOf(false) }
    Card(shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (done) Color(0xFFF0FDF4) else Color.White),
        elevation = CardDefaults.cardElevation(2.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 1-based badge matches the "Card N still needs" numbering in
                // boardScreenUnderstand.
                Text("${i + 1}", color = Color.White, fontWeight = FontWeight.Bold,
                    modifier = Modifier.background(navy, RoundedCornerShape(50))
                        .padding(horizontal = 8.dp, vertical = 2.dp))
                Spacer(Modifier.width(8.dp))
                Box {
                    TextButton(onClick = { if (!done) menu = true },
                        contentPadding = PaddingValues(4.dp)) {
                        Text((ICONS[card.type] ?: "•") + "  " +
                             (TYPES[card.type] ?: "Task") + (if (done) "" else " ▾"),
                             fontWeight = FontWeight.SemiBold, color = navy)
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // TYPES is a linked map, so the menu lists types in the order they were
                        // declared.
                        TYPES.forEach { (t, l) ->
                            DropdownMenuItem(text = { Text((ICONS[t] ?: "•") + "  " + l) },
                                onClick = { onType(t); menu = false })
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                if (card.busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                if (!done) IconButton(onClick = onDelete) { Text("🗑") }
            }
            if (card.said.isNotBlank())
                Text("“${card.said}”", color = muted, fontSize = 13.sp,
                     fontStyle = FontStyle.Italic,
                     maxLines = 3, overflow = TextOverflow.Ellipsis)

            Spacer(Modifier.height(6.dp))
            card.preview.forEach { (key, label, value) ->
                val missing = !done && card.missing.contains(key)
                // A line shows a hint only when the field is not missing, its value is the
                // placeholder "—" and the server sent a non-blank hint for that key.
                val isHint = !missing && value == "—" && card.hints.optString(key).isNotBlank()
                Row(
                    Modifier.fillMaxWidth()
                        .background(
                            if (missing) Color(0xFFFEF2F2) else Color.Transparent,
                            RoundedCornerShape(6.dp))
                        // Tapping anywhere on the line opens the fill box.
                        .clickable(enabled = !done) { onEdit(key) }
                        .padding(horizontal = 4.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(label, color = muted, fontSize = 12.sp,
                        modifier = Modifier.width(96.dp))
                    Text(
                        text = when {
                            // For example, a missing key with hint "hearing date" reads "needed —
                            // hearing date", and with no hint "needed — tap to add".
                            missing -> "needed — " + card.hints.optString(key).ifBlank { "tap to add" }
                            // an empty value shows its hint instead
                            isHint -> card.hints.optString(key)
                            else -> value
                        },
                        color = when {
                            missing -> Color(0xFFB91C1C)
                            isHint -> Color(0xFF94A3B8)
                            else -> Color(0xFF0B1530)
                        },
                        fontSize = 14.sp,
                        fontWeight = if (isHint) FontWeight.Normal else FontWeight.SemiBold,
                        fontStyle = if (isHint) FontStyle.Italic else null,
                        modifier = Modifier.weight(1f)
                    )
                    if (!done) Text("🎤", fontSize = 16.sp,
                        modifier = Modifier.clickable { onSay(key) }.padding(start = 8.dp))
                }
            }

            // A card's error is hidden once it is created.
            if (card.error != null && !done)
                Text("⚠ ${card.error}", color = Color(0xFFB45309),
                     fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))

            if (done) Text("✔ ${card.created}", color = teal, fontWeight = FontWeight.SemiBold,
                           modifier = Modifier.padding(top = 6.dp))
            else Button(onClick = onCreate,
                enabled = !card.busy && card.error == null && card.missing.isEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = teal),
                modifier = Modifier.padding(top = 8.dp).fillMaxWidth()) {
                // The label checks busy, then error, then missing fields in that order, the same
                // conditions that disable the button.
                Text(
                    when {
                        card.busy -> "⏳ Reading…"
                        card.error != null -> "⚠ Fix this detail first"
                        card.missing.isNotEmpty() -> "🎤 Tap the missing detail and speak it"
                        else -> "✔  Create"
                    },
                    fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Each locale tag goes to the recogniser and to TextToSpeech, and its paired name labels the
 * language button.
 */
val SPEAK_LANGS = listOf(
    "en-IN" to "English",
    "bn-IN" to "বাংলা (Bengali)", "hi-IN" to "हिन्दी (Hindi)", "ur-IN" to "اردو (Urdu)",
    "or-IN" to "ଓଡ଼ିଆ (Odia)", "as-IN" to "অসমীয়া (Assamese)",
    "mr-IN" to "मराठी (Marathi)", "gu-IN" to "ગુજરાતી (Gujarati)",
    "pa-IN" to "ਪੰਜਾਬੀ (Punjabi)", "ta-IN" to "தமிழ் (Tamil)",
    "te-IN" to "తెలుగు (Telugu)", "kn-IN" to "ಕನ್ನಡ (Kannada)",
    "ml-IN" to "മലയാളം (Malayalam)"
)

// Asks the server to check the card again and updates the card from its reply.
internal suspend fun boardScreenRecheck(cards: MutableList<SpokenCard>, sp: SharedPreferences, card: SpokenCard) {
    // busy shows the spinner and disables Create while the request is out.
    card.busy = true
    try {
        // answers is sent as its JSON text together with the original sentence, so the server can
        // judge the whole card again.
        val j = Api.post("staff/board", mapOf(
            "do" to "card", "key" to card.key,
            "type" to card.type, "answers" to card.answers.toString(),
            "said" to card.said))
        // Only an ApiException becomes the card's error. In every case finally clears busy and
        // saves, and any other exception still propagates after that.
        card.update(j)
    } catch (e: ApiException) { card.error = e.message }
    finally { card.busy = false; boardScreenSave(cards, sp) }
}

/**
 * Serialises only cards not yet created, so created cards are gone after a restart. apply() writes
 * in the background.
 */
internal fun boardScreenSave(cards: MutableList<SpokenCard>, sp: SharedPreferences) {
    val arr = JSONArray(); cards.filter { it.created == null }.forEach { arr.put(it.forServer()) }
    sp.edit().putString("cards2", arr.toString()).apply()
}

/**
 * Silent when talk is off, the engine is not ready or the text is blank. The language is set on
 * every call so a newly chosen board language applies to the next reply.
 */
private fun boardScreenSay(talk: Boolean, tts: TextToSpeech?, lang: String, text: String) {
    if (talk && tts != null && text.isNotBlank()) {
        // Replies are spoken in the board's language.
        tts.setLanguage(Locale.forLanguageTag(lang))
        // QUEUE_FLUSH drops anything still being spoken, so only the latest reply is heard.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "sp")
    }
}

/**
 * Posts the sentence with every pending card and the board language. The server's cards then
 * replace all pending cards, so a full sentence can amend cards already on screen.
 */
private suspend fun boardScreenUnderstand(
    cards: SnapshotStateList<SpokenCard>, sp: SharedPreferences, hintS: MutableState<String>, talkS: MutableState<Boolean>,
    ttsS: MutableState<TextToSpeech?>, langS: MutableState<String>, busyS: MutableState<Boolean>, said: String,
) {
    var hint by hintS; var busy by busyS; val lang by langS
    busy = true; hint = "Understanding…"
    try {
        val arr = JSONArray(); cards.filter { it.created == null }.forEach { arr.put(it.forServer()) }
        val j = Api.post("staff/board", mapOf("do" to "understand", "text" to said,
            "cards" to arr.toString(), "lang" to lang))
        // Cards already created are kept, after the newly understood ones.
        val kept = cards.filter { it.created != null }
        // The list is cleared only after the post returns, so a failed call leaves the board
        // untouched.
        cards.clear()
        val got = j.optJSONArray("cards")
        if (got != null) for (i in 0 until got.length()) cards.add(SpokenCard(got.getJSONObject(i)))
        cards.addAll(kept)
        val pending = cards.filter { it.created == null }
        val firstBad = pending.firstOrNull { it.missing.isNotEmpty() }
        // New pending cards come before the kept created ones, so their numbers start at 1. If the
        // server replies "Got it." and its second card lacks "date, client", this reads "Got it.
        // Card 2 still needs date, client.".
        val reply = (j.optString("reply") +
            (if (firstBad != null) " Card ${cards.indexOf(firstBad) + 1} still needs " +
                firstBad.missing.joinToString(", ") + "."
            else if (pending.isNotEmpty()) " Say OK or tap Create all." else "")).trim()
        // A blank reply shows "Done." but speaks nothing.
        hint = reply.ifBlank { "Done." }; boardScreenSay(talkS.value, ttsS.value, lang, reply)
    } catch (e: ApiException) { hint = e.message ?: "No connection to the office server." }
    // busy is cleared and the board saved after both success and ApiException.
    busy = false; boardScreenSave(cards, sp)
}

/**
 * Returns true only when the server accepted the card. A card already created, carrying an error
 * or still missing fields gets no request and returns false.
 */
internal suspend fun boardScreenCreate(cards: SnapshotStateList<SpokenCard>, sp: SharedPreferences, card: SpokenCard): Boolean {
    if (card.created != null || card.error != null || card.missing.isNotEmpty()) return false
    card.busy = true
    var ok = true
    try {
        // id 0 and empty text are defaults. Every non-null entry of card.fields is added as a
        // string and replaces a default of the same name.
        val body = mutableMapOf<String, Any>(
            "do" to "create", "id" to 0, "type" to card.type, "text" to ""
        )
        card.fields.keys().forEach { if (!card.fields.isNull(it)) body[it] = card.fields[it].toString() }
        val j = Api.post("staff/board", body)
        // Without "ok" true, the server's error text or a generic one stays on the card, which
        // disables its Create button.
        if (j.optBoolean("ok")) card.created = j.optString("label").ifBlank { "Created" }
        else { card.error = j.optString("error").ifBlank { "Could not create." }; ok = false }
    } catch (ex: ApiException) { card.error = ex.message; ok = false }
    finally { card.busy = false; boardScreenSave(cards, sp) }
    // The finally block has already saved, so a card just created has dropped out of storage.
    return ok
}

/**
 * Loops over a copy of the list so cards removed or replaced during a suspended request do not
 * disturb it. Cards are created one at a time in screen order.
 */
internal suspend fun boardScreenCreateAll(
    cards: SnapshotStateList<SpokenCard>, sp: SharedPreferences, hintS: MutableState<String>, talkS: MutableState<Boolean>,
    ttsS: MutableState<TextToSpeech?>, langS: MutableState<String>,
) {
    var hint by hintS
    var made = 0; var needing = 0
    for (c in cards.toList()) {
        if (c.created != null) continue
        // needing counts every card that was not created, whether it was refused locally or by the
        // server.
        if (boardScreenCreate(cards, sp, c)) made++ else needing++
    }
    // With made 2 and needing 1 this gives "Created 2 items. 1 still need details (red).", and
    // with made 1 it gives "Created 1 item.".
    val msg = if (made > 0)
        "Created $made item${if (made > 1) "s" else ""}" +
            (if (needing > 0) ". $needing still need details (red)." else ".")
    else if (needing > 0) "Nothing created — fill the red lines first."
    else "Nothing to create."
    hint = msg; boardScreenSay(talkS.value, ttsS.value, langS.value, msg)
}

internal suspend fun boardScreenHeard(
    cards: SnapshotStateList<SpokenCard>, sp: SharedPreferences, hintS: MutableState<String>, talkS: MutableState<Boolean>,
    ttsS: MutableState<TextToSpeech?>, langS: MutableState<String>, busyS: MutableState<Boolean>, said: String,
) {
    val s = said.trim()
    if (s.isEmpty()) return
    // Lowercase and trailing end marks are removed, so "OK." becomes "ok" and "Create them!"
    // becomes "create them".
    val norm = s.lowercase().trimEnd('.', '!', '?', '।').trim()
    // The regex has to match the whole normalised text, so "ok, add a task" goes to the server,
    // which receives the trimmed original wording.
    if (OK_WORDS.matches(norm)) boardScreenCreateAll(cards, sp, hintS, talkS, ttsS, langS)
    else boardScreenUnderstand(cards, sp, hintS, talkS, ttsS, langS, busyS, s)
}
