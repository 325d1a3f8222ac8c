/*
 * Renders a multi-step sign-in card that walks a user from an account identifier to an e-mailed
 * code, with optional signup and password steps in between. The string `step` is the only routing
 * state: each screen's button calls one of the local request functions, and the server's reply
 * decides which step comes next. Every request runs through `go`, which shares the `busy` and
 * `error` flags that disable buttons and show failures. A session is stored and `onDone` fires
 * only after the code step succeeds; `onGuest` skips the whole flow.
 */
package com.cyvatro.app

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable fun LoginScreen(onDone: () -> Unit, onGuest: () -> Unit) {
    // id → [signup] → [password] → code
    var step by remember { mutableStateOf("id") }
    var login by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPw by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    // Opaque value returned by `auth/start` or `auth/password` and sent back with the code in
    // `auth/verify`, so a code is only accepted against the ticket from the latest request.
    var ticket by remember { mutableStateOf("") }
    // E-mail address as returned by the server, shown on the code screen; the UI displays it as
    // given and never edits it.
    var masked by remember { mutableStateOf("") }
    // True while any request is in flight; all three submit buttons and the auto-submit on the
    // code field check it, so a second request cannot start from them until the first finishes.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Runs one request in the composable's coroutine scope: it raises `busy` and clears the old
    // error first, and an `ApiException` becomes the message shown under the form instead of
    // escaping the coroutine.
    fun go(block: suspend () -> Unit) {
        scope.launch {
            busy = true; error = null
            try { block() } catch (e: ApiException) { error = e.message }
            busy = false
        }
    }

    // Sends the trimmed login, plus name and mobile only when filled in (blank becomes null), so
    // the same call serves both the first "id" screen and the "signup" screen.
    fun start() = go {
        val r = Api.post("auth/start",
            mapOf("login" to login.trim(), "name" to name.ifBlank { null },
                "mobile" to mobile.ifBlank { null }))
        // The server's `next` value picks the step; a value other than these three leaves `step`
        // unchanged, so the user stays on the current screen with no error shown.
        when (r.str("next")) {
            "code" -> { ticket = r.str("ticket"); masked = r.str("email"); step = "code" }
            "password" -> step = "password"
            "signup" -> step = "signup"
        }
    }
    // Staff path: a correct password yields a ticket and masked address just like the client path
    // of `start`, then moves to the code step.
    fun pw() = go {
        val r = Api.post("auth/password", mapOf("login" to login.trim(), "password" to password))
        ticket = r.str("ticket"); masked = r.str("email"); step = "code"
    }
    // Sends the ticket, the typed code and a device label built from the phone's manufacturer and
    // model, for example "Google Pixel 7".
    fun verify() = go {
        val r = Api.post("auth/verify",
            mapOf("ticket" to ticket, "code" to code,
                "device" to "${Build.MANUFACTURER} ${Build.MODEL}"))
        // The session is saved before `onDone` runs, so whatever screen follows can already read
        // the token and user.
        Session.save(r.getString("token"), r.getJSONObject("user"))
        onDone()
    }

    Column(Modifier.fillMaxSize()
        .background(Brush.verticalGradient(listOf(navy, Color(0xFF1D3566), soft), endY = 1400f))
        .verticalScroll(rememberScrollState()).padding(20.dp)) {
        Spacer(Modifier.height(36.dp))
        Image(painterResource(Brand.current.logo), "Eastfield Law Chambers",
            Modifier.size(96.dp).align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(10.dp))
        Text("Eastfield Law Chambers", color = Color.White, fontSize = 22.sp,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth())
        Text("Advocates & legal consultants · Kolkata", color = Color(0xFFC9D2E6),
            fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(28.dp))

        Card(shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)) {
            Column(Modifier.padding(22.dp)) {

                // ── Step indicator ───────────────────────────────────────
                val steps = if (step == "password" || (step == "code" && password.isNotEmpty()))
                    listOf("Account", "Password", "Code") else listOf("Account", "Code")
                // The progress bar has three stages for the password path and two otherwise; on
                // the code step a non-empty `password` is what marks the staff path. Example: code
                // step after a password gives steps of size 3 and activeIdx 2, while code step
                // without one gives activeIdx 1.
                val activeIdx = when (step) { "password" -> 1; "code" -> steps.size - 1; else -> 0 }
                Row(Modifier.fillMaxWidth()) {
                    steps.forEachIndexed { i, s ->
                        Column(Modifier.weight(1f).padding(end = 6.dp)) {
                            // Finished stages get a tick and the current one keeps its number;
                            // with activeIdx 1 of 3 the labels read "✓ Account", "2  Password", "3
                            // Code", and only the first two are coloured teal.
                            Text((if (i < activeIdx) "✓ " else "${i + 1}  ") + s,
                                color = if (i <= activeIdx) teal else muted, fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold)
                            Box(Modifier.fillMaxWidth().padding(top = 6.dp).height(3.dp)
                                .background(if (i <= activeIdx) teal else Color(0xFFE6EAF2), RoundedCornerShape(2.dp)))
                        }
                    }
                }
                Spacer(Modifier.height(18.dp))

                when (step) {
                    // ── 1. Account ────────────────────────────────────────
                    "id", "signup" -> {
                        Text(if (step == "signup") "Create your account" else "Sign in",
                            fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text(if (step == "signup")
                            "New here — add your name and mobile. We e-mail you a code, no password needed."
                        else
                            "Clients get a 6-digit code by e-mail. Staff: your username, then password and code.",
                            color = muted, fontSize = 13.sp)
                        Spacer(Modifier.height(14.dp))

                        // The "id" and "signup" screens share this branch; name and mobile fields
                        // appear only when the server has asked for signup.
                        if (step == "signup") {
                            OutlinedTextField(name, { name = it }, label = { Text("Full name") },
                                singleLine = true, modifier = Modifier.fillMaxWidth())
                            Spacer(Modifier.height(8.dp))
                            // Keeps digits only and caps the result at ten, so typing "98-765
                            // 43210" stores "9876543210".
                            OutlinedTextField(mobile, { mobile = it.filter(Char::isDigit).take(10) },
                                label = { Text("Mobile number") }, singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                                modifier = Modifier.fillMaxWidth())
                            Spacer(Modifier.height(8.dp))
                        }
                        OutlinedTextField(login, { login = it },
                            label = { Text("E-mail or username") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(14.dp))
                        // `start` handles both this screen and signup; the button stays disabled
                        // until a login is typed.
                        Button(::start, enabled = !busy && login.isNotBlank(),
                            modifier = Modifier.fillMaxWidth().height(50.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = navy)) {
                            if (busy) CircularProgressIndicator(color = navy, strokeWidth = 3.dp, modifier = Modifier.size(22.dp))
                            else Text("Send my code  →", fontWeight = FontWeight.Bold)
                        }
                    }

                    // ── 2. Password (staff only) ─────────────────────────
                    "password" -> {
                        Text("Welcome back", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        // Echoes the login the password is for, since it cannot be edited on this
                        // step.
                        Text(login, color = muted)
                        Spacer(Modifier.height(14.dp))
                        OutlinedTextField(password, { password = it }, label = { Text("Password") },
                            singleLine = true, visualTransformation = if (showPw) VisualTransformation.None else PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            trailingIcon = {
                                TextButton({ showPw = !showPw }) { Text(if (showPw) "Hide" else "Show") }
                            },
                            modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(14.dp))
                        Button(::pw, enabled = !busy && password.isNotEmpty(),
                            modifier = Modifier.fillMaxWidth().height(50.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = navy)) {
                            if (busy) CircularProgressIndicator(color = navy, strokeWidth = 3.dp, modifier = Modifier.size(22.dp))
                            else Text("Continue  →", fontWeight = FontWeight.Bold)
                        }
                        // Clearing the password here also switches the step indicator back to its
                        // two-stage form.
                        TextButton({ step = "id"; password = "" }) { Text("‹ Use a different account") }
                    }

                    // ── 3. The 6-digit code ──────────────────────────────
                    "code" -> {
                        Text("Enter the 6-digit code", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text("We e-mailed it to $masked. It works for 10 minutes — check Spam if it is not there.",
                            color = muted, fontSize = 13.sp)
                        Spacer(Modifier.height(14.dp))
                        OutlinedTextField(code, {
                            // Pasted or typed text is reduced to at most six digits, so "123 456"
                            // becomes "123456".
                            code = it.filter(Char::isDigit).take(6)
                            // Submits automatically once six digits are present; the `busy` check
                            // stops a second verify while one is already running.
                            if (code.length == 6 && !busy) verify()
                        }, label = { Text("Code from your e-mail") }, singleLine = true,
                            textStyle = LocalTextStyle.current.copy(fontSize = 26.sp,
                                letterSpacing = 10.sp, textAlign = TextAlign.Center),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(14.dp))
                        // Manual submit for the same check, useful after a failed verify leaves
                        // the six digits in place.
                        Button(::verify, enabled = !busy && code.length == 6,
                            modifier = Modifier.fillMaxWidth().height(50.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = navy)) {
                            if (busy) CircularProgressIndicator(color = navy, strokeWidth = 3.dp, modifier = Modifier.size(22.dp))
                            else Text("Sign in", fontWeight = FontWeight.Bold)
                        }
                        Row {
                            // Resending repeats whichever request produced the current ticket: the
                            // password request for staff, otherwise `start`. Either way a fresh
                            // ticket replaces the old one.
                            TextButton({ code = ""; if (password.isNotEmpty()) pw() else start() }, enabled = !busy) { Text("Resend code") }
                            // Login, name and mobile are kept, so the first screen comes back
                            // prefilled.
                            TextButton({ step = "id"; code = ""; password = "" }) { Text("‹ Start over") }
                        }
                        Text("🔒 Never share this code. Nobody from our office will ask for it.",
                            color = muted, fontSize = 12.sp)
                    }
                }
                // Shows the message of the last `ApiException`; `go` clears it at the start of the
                // next request.
                error?.let { Spacer(Modifier.height(10.dp)); Text(it, color = Color(0xFFB91C1C), fontSize = 14.sp) }
            }
        }

        Spacer(Modifier.height(18.dp))
        // Leaves the flow without any request or saved session.
        OutlinedButton(onGuest, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = navy)) {
            Text("Continue as a visitor")
        }
    }
}
