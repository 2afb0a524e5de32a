package com.prirovia.gateway.portal

import android.app.Activity
import com.google.gson.Gson
import com.prirovia.gateway.data.models.SdkConfig
import com.prirovia.gateway.data.models.Session
import com.prirovia.gateway.data.models.TransactionResponse
import com.prirovia.gateway.network.GatewayClient
import com.prirovia.gateway.screens.connect.activity.BrokerChooserActivity
import com.prirovia.gateway.utils.PreferenceHelper
import kotlin.concurrent.thread

/** The partner app's entry to the SDK. */
object PriroviaGatewaySdk {
    enum class Result { ERROR }

    /** Gets each result of the flow. */
    fun interface Listener {
        fun onResult(success: Boolean, result: Result, data: String?, code: Int, error: String?)
    }

    /** The gateway's address. */
    var baseUrl = "http://localhost:8080"

    /** The session of the transaction under way, read by the screens. */
    var session: Session? = null
    var listener: Listener? = null

    /**
     * Loads the SDK config and the transaction from the gateway, keeps and saves the session, and
     * opens the broker chooser. A transaction the gateway can't give (e.g. expired) is left to the
     * chooser's flow to report.
     */
    fun startTransaction(activity: Activity, transactionId: String, listener: Listener) {
        this.listener = listener
        val client = GatewayClient(baseUrl)
        thread {
            val config = client.call("/config", SdkConfig::class.java)
            val transaction = runCatching {
                client.call("/transactions/$transactionId", TransactionResponse::class.java)
            }.getOrNull()
            val started = Session(transactionId, config, transaction)
            session = started
            PreferenceHelper.putValue(
                PreferenceHelper.getPreferences(activity, "com.prirovia.gateway"), "session", Gson().toJson(started)
            )
            activity.runOnUiThread { BrokerChooserActivity.launch(activity) }
        }
    }
}
