/*
 * Drives the app's first launch against a panel that always refuses. The intro hands over to the
 * entry gate, which shows the device's code and key and then the panel's refusal in the blocked
 * colour. A second try from the entry button is refused the same way.
 */
package com.raldenia.plus

import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class StartTest {
    private val provider = TestProvider()

    /**
     * Each test creates its own provider and server, so the server is shut down after every test.
     */
    @After fun stop() = provider.server.shutdown()

    @Test fun startShowsIntroThenTheGateRefusedByThePanel() {
        val activity = launch(provider).get()
        assertEquals("intro", activity.currentRoute)
        // The intro ends by itself at the latest after its time limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        assertEquals("entry", activity.currentRoute)
        val identity = DeviceIdentity.get(activity)
        assertEquals(identity.code, activity.root.findViewWithTag<TextView>("entry_code").text)
        assertEquals(identity.key, activity.root.findViewWithTag<TextView>("entry_key").text)
        val status = activity.root.findViewWithTag<TextView>("entry_status")
        waitFor { status.text == "Aparelho bloqueado pelo painel de teste" }
        assertEquals(EntryGateView.BLOCKED, status.currentTextColor)
        // Entering asks the panel again, and a refusal keeps the gate.
        activity.root.findViewWithTag<View>("entry_button").performClick()
        // At least two activate calls are needed: one already produced the first refusal, and one
        // comes from the click. Waiting on the status text alone could pass on the old message.
        waitFor { provider.requests.count { it.endsWith("/api/activate") } >= 2 }
        waitFor { status.text == "Aparelho bloqueado pelo painel de teste" }
        assertEquals("entry", activity.currentRoute)
        assertTrue(activity.catalog == null)
    }
}
