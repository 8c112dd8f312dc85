/*
 * Checks that a fresh launch with no stored session ends on the login screen with its Email and
 * Password fields.
 */
package com.solribex.sped

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class LaunchTest : AppTest() {
    @Test
    fun afterTheSplashTheLoginScreenShows() {
        launch()
        waitForText("Email")
        compose.onNodeWithText("Password").assertExists()
    }
}
