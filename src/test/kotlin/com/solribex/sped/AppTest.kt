/*
 * Gives every test class the same starting point and shared UI helpers. Before each test,
 * startBackend starts BackendStandIn and routes the app's backend and update URLs to it through
 * system properties. It then reseeds it and empties the client's auth session and the device's
 * preference stores. Tests then call launch or signIn, and the wait helpers poll the Compose tree.
 * The rule is created empty, so there is a tree to search only once launch has built MainActivity.
 */
package com.solribex.sped

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.solribex.sped.data.NotificationPrefs
import com.solribex.sped.data.NotificationPrefsStore
import com.solribex.sped.data.PttPrefsStore
import com.solribex.sped.data.SecurityPrefsStore
import com.solribex.sped.data.SessionStore
import com.solribex.sped.data.SupabaseClientProvider
import com.solribex.sped.stubs.BackendStandIn
import io.github.jan.supabase.gotrue.auth
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/**
 * The host's part for every test: the backend stand-in, seeded afresh, with the app's settings
 * pointed at it, the device's stores emptied, and MainActivity started as the launcher would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * createEmptyComposeRule starts no activity of its own; it works with whichever activity
     * launch builds, so one rule can follow several launches within a single test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun startBackend() {
        // The properties are set here, before the client and stores are used on the following
        // lines; reset then reseeds the rows the tests expect.
        pointAppAtBackend()
        BackendStandIn.reset()
        // runBlocking finishes these suspend calls in order before the test body runs, so no
        // session or preference from an earlier test carries into a launch.
        runBlocking {
            SupabaseClientProvider.client.auth.clearSession()
            SessionStore(context).clear()
            // Writing a default NotificationPrefs and a null PTT channel, rather than leaving old
            // values, gives every test the starting values it asserts on, such as alerts on with a
            // 10 min lead.
            NotificationPrefsStore(context).save(NotificationPrefs())
            SecurityPrefsStore(context).setBiometricEnabled(false)
            PttPrefsStore(context).save(null)
        }
    }

    /**
     * setup() drives the activity through create, start, resume and visible, as a launcher start
     * would; tests end it with pause().stop().destroy() before launching again.
     */
    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Matches by substring, so waitForText("Email") also passes on any node whose text merely
     * contains Email; it throws once timeoutMs, 15 seconds by default, runs out.
     */
    fun waitForText(text: String, timeoutMs: Long = 15_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for the signed-in schedule: its day navigation names a weekday. */
    fun waitForSchedule() = compose.waitUntil(15_000) {
        // Any of the five weekday names counts, because which day is on screen depends on the day
        // navigation.
        listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday")
            .any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Opens the menu by its content description, then clicks the entry whose text equals item
     * exactly.
     */
    fun menu(item: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /** Signs in from the login screen, of a newly launched app unless [activity] is given. */
    fun signIn(email: String, password: String = "password123", activity: ActivityController<MainActivity> = launch()): ActivityController<MainActivity> {
        // The activity default is a fresh launch, evaluated before this line, so the wait is on
        // that launch's login screen; passing an activity reuses one already showing the login
        // screen, as after a sign-out.
        waitForText("Email")
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
        // Requiring a click action as well as the text selects the clickable node among any that
        // show Sign in, so onNode finds a single match.
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
        // Returns right after the click; callers wait for the schedule or for an error text
        // themselves.
        return activity
    }

    companion object {
        /**
         * start() returns the base URL that all three properties are built from, so update checks
         * also go to BackendStandIn, under /updates/version.json.
         */
        fun pointAppAtBackend() {
            val url = BackendStandIn.start()
            System.setProperty("sped.supabase.url", url)
            System.setProperty("sped.supabase.key", "anon-key")
            System.setProperty("sped.update.url", "$url/updates/version.json")
        }
    }
}
