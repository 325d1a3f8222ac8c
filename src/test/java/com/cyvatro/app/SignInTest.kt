package com.cyvatro.app

import org.junit.Test

class SignInTest : AppTest() {
    @Test fun startsOnSignIn() {
        launch()
        waitFor("Send my code")
    }
}
