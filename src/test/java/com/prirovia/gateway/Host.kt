package com.prirovia.gateway

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.screens.connect.activity.BrokerChooserActivity
import com.prirovia.gateway.stub.GatewayServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Does the host's part for the start example and the tests: the partner app that starts the SDK
 * against the gateway stand-in, and the chooser page that talks to the bridge.
 */
class Host(dataFile: String = "stubs/gateway.json") {
    val server = GatewayServer(File(dataFile))

    /** What the partner's listener got, one "success result code error" line each. */
    val results = mutableListOf<String>()
    lateinit var chooser: BrokerChooserActivity
    val webView: WebView get() = chooser.findViewById(R.id.scgateway_web_view)

    /** Starts the SDK from a plain activity for the transaction and opens the chooser it started. */
    fun open(transactionId: String = "T1", midSession: Boolean = false): BrokerChooserActivity {
        PriroviaGatewaySdk.baseUrl = server.url
        PriroviaGatewaySdk.session = null
        val partner = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(partner).clearNextStartedActivities()
        PriroviaGatewaySdk.startTransaction(partner, transactionId) { success, result, _, code, error ->
            results += "$success $result $code $error"
        }
        settle { shadowOf(partner).peekNextStartedActivity() != null }
        PriroviaGatewaySdk.session!!.midSession = midSession
        chooser = Robolectric.buildActivity(BrokerChooserActivity::class.java, shadowOf(partner).nextStartedActivity)
            .setup().get()
        return chooser
    }

    /**
     * Hands the chooser one thing from the page: "toggleLeprechaunMode", "back" (the device's back
     * key), "open <url>" (window.open of a link), or else a body for AndroidBridge.postToNativeSdk.
     */
    fun page(message: String) {
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as BrokerChooserActivity.JsBridge
        when {
            message == "toggleLeprechaunMode" -> bridge.toggleLeprechaunMode()
            message == "back" -> chooser.onBackPressed()
            message.startsWith("open ") -> {
                val transport = webView.WebViewTransport()
                webView.webChromeClient!!.onCreateWindow(
                    webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
                )
                transport.webView.webViewClient.shouldOverrideUrlLoading(transport.webView, message.substring(5))
            }
            else -> bridge.postToNativeSdk(message)
        }
    }

    /** Runs the main looper while the gateway calls answer, until the condition holds or a second has passed. */
    fun settle(until: () -> Boolean = { false }) {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(25)
        }
    }
}
