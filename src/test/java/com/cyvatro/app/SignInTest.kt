/*
 * Walks the sign-in flow: restoring a saved session, code sign-in for clients, sign-up for unknown
 * e-mails, password plus code for staff, the visitor page, sign-out, and error messages. Codes are
 * read from office.lastCode. Session is checked for the signed-in name and staff flag, and
 * sign-out is checked through the token in the "rma_session" preferences.
 */
package com.cyvatro.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SignInTest : AppTest() {
    @Test fun startOpensSignInOrTheSavedSessionsHome() {
        val app = launch()
        waitFor("Send my code")
        // After a staff launch is closed, recreating the first scenario must open the staff home;
        // the same holds for a client below.
        launch("staff").close()
        app.recreate()
        waitFor("Office · Kiran Das")
        launch("client").close()
        app.recreate()
        waitFor("TS 120 of 2024")
        assertFalse(has("Office ·"))
    }

    @Test fun clientSignsInWithTheEmailedCodeAfterAResend() {
        launch()
        // Surrounding spaces must be ignored; the next screen shows the address masked.
        type("E-mail or username", "  arun.sen@example.com ")
        click("Send my code")
        waitFor("ar***@example.com")
        val first = office.lastCode
        click("Resend code")
        // Resend must issue a new code; waiting for lastCode to change confirms that the server
        // got the second request.
        rule.waitUntil(10_000) { office.lastCode != first }
        waitFor("Sign in")
        // A code typed in groups of three with spaces, such as "123 456" for 123456, must still be
        // accepted.
        type("Code from your e-mail", office.lastCode.chunked(3).joinToString(" "))
        waitFor("MAT 45 of 2023")
        assertEquals("Arun Sen", Session.name)
        assertFalse(Session.isStaff)
    }

    @Test fun newClientSignsUpThenStartOverGoesBack() {
        launch()
        type("E-mail or username", "new.client@example.com")
        click("Send my code")
        waitFor("Create your account")
        type("Full name", "Rita Pal")
        type("Mobile number", "98-3005-5555-99")
        // The input "98-3005-5555-99" holds twelve digits, and the field keeps 9830055555: the
        // digits only, and the first ten of them.
        waitFor("9830055555")
        click("Send my code")
        waitFor("Enter the 6-digit code")
        // Start over returns to sign-in, yet the next Send my code goes straight to the code step
        // and the account still gets the name typed earlier.
        click("Start over")
        waitFor("Sign in")
        click("Send my code")
        waitFor("Enter the 6-digit code")
        type("Code from your e-mail", office.lastCode)
        waitFor("No cases yet.")
        assertEquals("Rita Pal", Session.name)
    }

    @Test fun staffSignsInWithPasswordAndCode() {
        launch()
        type("E-mail or username", "kiran")
        click("Send my code")
        waitFor("Welcome back")
        type("Password", "court-2024")
        click("Show")
        // Show reveals the typed password as text.
        waitFor("court-2024")
        click("Hide")
        click("Continue")
        // ✓ Password marks the password step as passed before the code is asked for.
        waitFor("✓ Password")
        type("Code from your e-mail", office.lastCode)
        waitFor("Office · Kiran Das")
        assertEquals(true, Session.isStaff)
    }

    @Test fun visitorSeesThePublicPageAndComesBack() {
        launch()
        click("Continue as a visitor")
        click("Back to sign-in")
        waitFor("Send my code")
    }

    @Test fun signOutFromEitherHomeClearsTheSavedSession() {
        val app = launch("staff")
        for (who in listOf("staff", "client")) {
            // For the client round, a client session is saved and the scenario recreated before
            // signing out.
            if (who == "client") { launch(who).close(); app.recreate() }
            click("Menu")
            click("Sign out")
            waitFor("Send my code")
            val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("rma_session", Context.MODE_PRIVATE)
            assertNull(prefs.getString("token", null))
        }
        app.recreate()
        waitFor("Send my code")
    }

    @Test fun wrongPasswordOrCodeOrNoConnectionShowsAnErrorAndKeepsTheStep() {
        launch()
        type("E-mail or username", "kiran")
        click("Send my code")
        type("Password", "guess")
        click("Continue")
        waitFor("Wrong username or password.")
        assertFalse(has("Code from your e-mail"))
        click("Use a different account")
        type("E-mail or username", "arun.sen@example.com")
        click("Send my code")
        // Picks a code that is certain to differ from the one sent.
        type("Code from your e-mail", if (office.lastCode == "000000") "111111" else "000000")
        waitFor("That code is wrong or has expired.")
        assertNotEquals(true, Session.signedIn)
        office.stop()
        // With the office stopped, resend shows the connection error but stays on the code step.
        click("Resend code")
        waitFor("No connection to the office server.")
        waitFor("Enter the 6-digit code")
    }
}
