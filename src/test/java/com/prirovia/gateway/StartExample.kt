package com.prirovia.gateway

import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Start example, kept out of the test suite (see the README): starts the gateway stand-in, starts
 * the SDK for -Dtransaction (default T1) with the data file -Ddata (default stubs/gateway.json),
 * opens the chooser (-DmidSession=true for one inside a flow under way), hands it each of
 * -Dmessages (a JSON array of what Host.page takes) and prints what came back.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    private var shownUrl: String? = null

    @Test
    fun start() {
        val host = Host(System.getProperty("data", "stubs/gateway.json"))
        println("== opened")
        host.open(System.getProperty("transaction", "T1"), System.getProperty("midSession") == "true")
        report(host)
        val messages = JSONArray(System.getProperty("messages", "[]"))
        for (i in 0 until messages.length()) {
            val message = messages[i].toString()
            println("== $message")
            try {
                host.page(message)
            } catch (e: Exception) {
                println("bridge threw $e")
            }
            report(host)
        }
        host.server.stop()
    }

    private fun report(host: Host) {
        host.settle()
        val loaded = shadowOf(host.webView).lastLoadedUrl
        if (loaded != shownUrl) println("web view: $loaded")
        shownUrl = loaded
        ShadowLog.getLogsForTag("MixpanelAPI").forEach { println("tracked: ${it.msg}") }
        ShadowLog.clear()
        host.results.forEach { println("partner got: $it") }
        host.results.clear()
        generateSequence { shadowOf(host.chooser).nextStartedActivity }.forEach { intent ->
            val extras = intent.extras?.let { bundle -> bundle.keySet().associateWith { bundle.get(it) } }
            println("started: ${intent.component?.className ?: intent.action} ${intent.data ?: ""} ${extras ?: ""}")
        }
        if (host.chooser.isFinishing) println("chooser closed")
    }
}
