/*
 * Robolectric tests of the broker chooser driven through Host: each test opens the chooser for a
 * transaction from the gateway's data, feeds it page messages through the bridge, and checks the
 * screens it starts, the results the partner's listener got and what the gateway recorded on the
 * transaction. The config and transactions used here are the gateway's live JSON objects, so
 * editing them changes what later gateway calls answer, and reading them shows what the SDK
 * posted.
 */
package com.prirovia.gateway

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.prirovia.gateway.data.SdkConstants.ErrorMap
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.screens.connect.activity.BrokerChooserActivity
import com.prirovia.gateway.ui.connect.viewmodel.ConnectViewModel
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrokerChooserTest {
    private val host = Host()
    /**
     * Live object: an edit made before open changes the next /config answer.
     */
    private val config = host.server.data.getAsJsonObject("config")
    /**
     * Same objects the gateway's POSTs write into, so a test can read the broker the SDK recorded.
     */
    private val transactions = host.server.data.getAsJsonObject("transactions")

    /**
     * Each test starts its own gateway, so it is stopped after each one.
     */
    @After
    fun stop() = host.server.stop()

    private fun login(broker: String) = host.page("""{"type":"LOGIN_BUTTON_CLICKED","broker":"$broker"}""")

    /**
     * Matches Host's result lines; NO_BROKER_ERROR gives "false ERROR 1001 No broker is available
     * for this transaction".
     */
    private fun error(error: ErrorMap) = "false ERROR ${error.code} ${error.error}"

    /** The screens the chooser started once it closed (or a second passed). */
    private fun screens(): List<String> {
        // Waits at most 40 rounds of 25 ms for the chooser to finish, because its gateway calls
        // answer on other threads.
        host.settle { host.chooser.isFinishing }
        // Drains every activity the chooser started, naming explicit intents by simple class name
        // and implicit ones by action.
        return generateSequence { shadowOf(host.chooser).nextStartedActivity }
            .map { it.component?.className?.substringAfterLast('.') ?: it.action!! }.toList()
    }

    @Test
    fun severalBrokersLoadThePage() {
        host.open()
        // With several brokers the chooser is expected to show its page in the web view.
        assertEquals(View.VISIBLE, host.webView.visibility)
        assertEquals("https://connect.example/brokers", shadowOf(host.webView).lastLoadedUrl)
        // The bridge must be registered as "AndroidBridge", the name that page messages use.
        assertTrue(shadowOf(host.webView).getJavascriptInterface("AndroidBridge") is BrokerChooserActivity.JsBridge)
    }

    @Test
    fun noBrokerSendsErrorAndOneBrokerIsSelectedWithoutThePage() {
        // Keeps the original list so the second half can reuse its first broker.
        val brokers = config.remove("brokers").asJsonArray
        config.add("brokers", JsonArray())
        // With no brokers the chooser is expected to close at once and report NO_BROKER_ERROR.
        host.open()
        assertTrue(host.chooser.isFinishing)
        assertEquals(listOf(error(ErrorMap.NO_BROKER_ERROR)), host.results)

        // a single broker with a consent config skips the compliance dialog
        config.add("brokers", JsonArray().apply { add(brokers[0]) })
        host.open()
        assertEquals(listOf("ConnectedConsentActivity"), screens())
        // A single broker is expected to be chosen without the page ever being shown.
        assertEquals(View.GONE, host.webView.visibility)
        // The chooser is expected to have posted the only broker on T1.
        assertEquals("alpha", transactions["T1"].asJsonObject["broker"].asString)
    }

    @Test
    fun lostSessionIsRestored() {
        host.open()
        // Dropping the session mimics a recreated process; the new chooser, built without an
        // intent, must load the page from the saved session.
        PriroviaGatewaySdk.session = null
        val chooser = Robolectric.buildActivity(BrokerChooserActivity::class.java).setup().get()
        assertEquals("https://connect.example/brokers", shadowOf(chooser.findViewById<WebView>(R.id.scgateway_web_view)).lastLoadedUrl)
    }

    @Test
    fun connectLoadedSendsManageWindowWithRecentBrokers() {
        // Sends CONNECT_LOADED and reads the reply back from the last javascript: URL; the
        // argument is a JSON string literal, so JSONTokener yields the message text inside it.
        fun manageWindow(): String {
            host.page("""{"type":"CONNECT_LOADED"}""")
            val url = shadowOf(host.webView).lastLoadedUrl
            return JSONTokener(url.removePrefix("javascript:window.postToConnect(").removeSuffix(")")).nextValue() as String
        }
        host.open()
        val context = """"secondaryStatus":"PENDING","intent":"TRANSACTION","intentData":"{\"orders\":2}""""
        // A first visit has no recent brokers and is not a returning user.
        assertEquals("""{"type":"MANAGE_WINDOW","argument":{$context,"recentBrokers":[],"isReturningUser":false}}""", manageWindow())
        login("gamma")
        login("alpha")
        // Lets the login calls finish before reopening.
        host.settle()
        host.open()
        // Recent brokers are expected to survive a fresh open, the latest login first.
        assertEquals(
            """{"type":"MANAGE_WINDOW","argument":{$context,"recentBrokers":["alpha","gamma"],"isReturningUser":true}}""",
            manageWindow()
        )
    }

    @Test
    fun cancelAndBackKeySendClosedErrorButOnlyCloseMidSession() {
        // Covers all four pairs of normal or mid-session and page cancel or back key.
        for (midSession in listOf(false, true)) for (message in listOf("""{"type":"USER_CANCELLED"}""", "back")) {
            host.results.clear()
            host.open(midSession = midSession)
            host.page(message)
            assertTrue(host.chooser.isFinishing)
            // Mid-session, the chooser closes without sending any result.
            assertEquals(if (midSession) listOf() else listOf(error(ErrorMap.CLOSED_BROKER_CHOOSER)), host.results)
        }
    }

    @Test
    fun iframeBrokerWaitsForRedirectUnlessLeprechaunModeIsOn() {
        for (leprechaun in listOf(false, true)) {
            host.open()
            // toggled twice, the mode is off again
            repeat(if (leprechaun) 1 else 2) { host.page("toggleLeprechaunMode") }
            login("beta-leprechaun")
            // Runs the main-thread work the login posted before the view model is inspected.
            shadowOf(Looper.getMainLooper()).idle()
            // Gets the same ConnectViewModel instance the chooser uses, from the chooser's store.
            val viewModel = ViewModelProvider(host.chooser)[ConnectViewModel::class.java]
            // The chooser should observe redirectParams only when leprechaun mode is off.
            assertEquals(!leprechaun, viewModel.redirectParams().hasObservers())
            // beta's market is closed with after-market orders active, which T1 allows
            assertEquals(listOf("ComplianceDialogActivity"), screens())
        }
    }

    @Test
    fun pageBodyWithoutJsonOrTypeThrowsAndUnknownTypeOrBrokerIsIgnored() {
        host.open()
        // A body that isn't JSON, or that has no type, is expected to throw out of the bridge.
        assertThrows(JSONException::class.java) { host.page("not json") }
        assertThrows(JSONException::class.java) { host.page("""{"broker":"alpha"}""") }
        host.page("""{"type":"SOMETHING_ELSE"}""")
        // zeta is not among the configured brokers, so its login is expected to do nothing.
        login("zeta")
        assertEquals(listOf<String>(), screens())
        assertFalse(host.chooser.isFinishing)
        assertEquals(listOf<String>(), host.results)
    }

    @Test
    fun transactionIntentPassesTheMarketCheckFirst() {
        // Opens transactionId, logs in with broker, and checks the screen started, the result sent
        // and the broker recorded.
        fun expect(broker: String, screen: String?, error: ErrorMap? = null, transactionId: String = "T1") {
            host.results.clear()
            host.open(transactionId)
            login(broker)
            assertEquals(listOfNotNull(screen), screens())
            assertEquals(listOfNotNull(error?.let(::error)), host.results)
            // The "-leprechaun" suffix is expected to be dropped, so "alpha-leprechaun" is
            // recorded as "alpha".
            assertEquals(broker.removeSuffix("-leprechaun"), transactions[transactionId].asJsonObject["broker"].asString)
        }
        expect("alpha-leprechaun", "ComplianceDialogActivity") // open market
        expect("gamma", null, ErrorMap.MARKET_CLOSED_ERROR) // closed, no after-market orders
        // Edits T1 in place, so this and every later open of T1 see the change.
        transactions["T1"].asJsonObject.addProperty("amoAllowed", false)
        expect("beta", null, ErrorMap.MARKET_CLOSED_ERROR) // after-market orders not allowed
        transactions["T1"].asJsonObject.add("orderConfig", JsonParser.parseString("""{"type":"rebalance"}"""))
        expect("gamma", "ComplianceDialogActivity") // a rebalance skips the check
        expect("gamma", "ComplianceDialogActivity", transactionId = "T2") // so does a CONNECT intent
    }

    @Test
    fun expiredTransactionSendsErrorAndGatewayFailureClosesTheScreen() {
        // T3 is expected to be expired, so the login starts no screen and reports
        // TRANSACTION_EXPIRED_BEFORE.
        host.open("T3")
        login("alpha")
        assertEquals(listOf<String>(), screens())
        assertEquals(listOf(error(ErrorMap.TRANSACTION_EXPIRED_BEFORE)), host.results)

        host.results.clear()
        host.open()
        // Stopped after open, so only the login's gateway calls fail.
        host.server.stop()
        login("alpha")
        assertEquals(listOf<String>(), screens())
        // A failed gateway call is expected to close the chooser without any result to the
        // partner.
        assertTrue(host.chooser.isFinishing)
        assertEquals(listOf<String>(), host.results)
    }

    @Test
    fun consentScreenNeedsAConsentConfigAndASessionOrASingleBroker() {
        // On T2, alpha is expected to reach the consent screen, while gamma on T2 and alpha on T1
        // go to the compliance dialog.
        host.open("T2")
        login("alpha")
        assertEquals(listOf("ConnectedConsentActivity"), screens())
        host.open("T2")
        login("gamma")
        assertEquals(listOf("ComplianceDialogActivity"), screens())
        host.open()
        login("alpha")
        assertEquals(listOf("ComplianceDialogActivity"), screens())
    }

    @Test
    fun userSignupOpensLeadGen() {
        host.open()
        // A signup message should close the chooser and start LeadGenActivity.
        host.page("""{"type":"USER_SIGNUP"}""")
        assertTrue(host.chooser.isFinishing)
        assertEquals(listOf("LeadGenActivity"), screens())
    }

    @Test
    fun linkOpenedInANewWindowGoesToAnExternalApp() {
        host.open()
        // A link opened in a new window is expected to leave the app as an ACTION_VIEW intent for
        // that URL.
        host.page("open https://broker.example/help")
        val intent = shadowOf(host.chooser).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://broker.example/help", intent.dataString)
    }
}
