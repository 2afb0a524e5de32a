/*
 * Holds the broker chooser's side of the SDK session and runs its gateway calls. Session getters
 * read PriroviaGatewaySdk.session afresh on each call, so a session put back by restoreState is
 * seen at once; until one exists they throw. Gateway calls go through request, which queues them
 * on one worker thread in the order they were made and posts each answer, or an ERROR Resource, to
 * a LiveData that the screen observes. Results, events and error reports leave through the
 * partner's listener, Mixpanel and Sentry.
 */
package com.prirovia.gateway.ui.connect.viewmodel

import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.prirovia.gateway.data.models.BrokerConfig
import com.prirovia.gateway.data.models.MarketStatusResponse
import com.prirovia.gateway.data.models.Session
import com.prirovia.gateway.data.models.TransactionResponse
import com.prirovia.gateway.network.GatewayClient
import com.prirovia.gateway.network.Resource
import com.prirovia.gateway.network.Status
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import io.sentry.Breadcrumb
import io.sentry.Sentry
import java.util.concurrent.Executors

/**
 * State of the SDK session and the gateway calls of the broker chooser. Calls run one after the
 * other on a background thread and answer through LiveData.
 */
class ConnectViewModel(
    private val client: GatewayClient,
    private val preferences: SharedPreferences
) : ViewModel() {

    private val gson = Gson()
    /**
     * One thread, so a broker POST finishes before a later fetch of the same transaction starts.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Throws when no session exists; callers that may run before restoreState must read
     * PriroviaGatewaySdk.session directly.
     */
    private val session get() = PriroviaGatewaySdk.session!!
    /**
     * Null when startTransaction could not load the transaction, so every transaction getter below
     * may return null.
     */
    private val transaction get() = session.transaction?.transaction
    private val transactionPath get() = "/transactions/${session.transactionId}"

    /**
     * Gets "transactionIdExpired" when a fetch finds the transaction expired, instead of an ERROR
     * on transactionStatus.
     */
    private val errorMessages = MutableLiveData<String>()
    private val transactionStatus = MutableLiveData<Resource<TransactionResponse>>()
    private val redirectParams = MutableLiveData<Resource<TransactionResponse>>()
    private val marketStatus = MutableLiveData<Resource<MarketStatusResponse>>()

    fun errorMessages(): LiveData<String> = errorMessages
    fun transactionStatus(): LiveData<Resource<TransactionResponse>> = transactionStatus
    fun redirectParams(): LiveData<Resource<TransactionResponse>> = redirectParams
    fun marketStatus(): LiveData<Resource<MarketStatusResponse>> = marketStatus

    fun sdkConfig() = session.config
    fun brokers() = session.config.brokers
    fun brokerChooserUrl() = session.config.brokerChooserUrl
    fun partnerName() = session.config.partnerName
    fun partnerLogo() = session.config.partnerLogo
    fun brokerPartnersShown() = brokers().map { it.broker }
    fun transactionStatusResponse() = session.transaction
    fun secondaryStatus() = transaction?.secondaryStatus
    fun intentData() = transaction?.intentData
    fun preselectedBroker() = transaction?.preselectedBroker
    fun existingSession() = transaction?.existingSession
    /**
     * False both when the transaction disallows after-market orders and when no transaction is
     * loaded.
     */
    fun isAmoAllowed() = transaction?.amoAllowed == true
    fun transactionIntent() = session.intent
    fun setTransactionIntent(intent: String?) {
        session.intent = intent
    }

    // read before the session is restored, so they must not need one
    fun isMidSession() = PriroviaGatewaySdk.session?.midSession == true
    fun transactionId() = PriroviaGatewaySdk.session?.transactionId
    fun isLeprechaunMode() = session.leprechaunMode
    fun setLeprechaunMode(leprechaunMode: Boolean) {
        session.leprechaunMode = leprechaunMode
    }

    fun selectedBrokerConfig() = session.selectedBroker
    fun setSelectedBrokerConfig(config: BrokerConfig) {
        session.selectedBroker = config
    }

    fun resetSelectedBroker() {
        session.selectedBroker = null
    }

    /** The session saved when the flow started. */
    fun savedState(): Session? = gson.fromJson(preferences.getString("session", null), Session::class.java)

    /** Puts the saved session back when the SDK lost it; a live session stays. */
    fun restoreState(state: Session?) {
        // A live session is never replaced, so restoring twice is harmless.
        if (PriroviaGatewaySdk.session == null) PriroviaGatewaySdk.session = state
    }

    /**
     * A null target means nobody sees the answer: the result is dropped, and a failure is only
     * logged unless onError does more.
     */
    private fun <T> request(
        target: MutableLiveData<Resource<T>>?,
        onError: (Exception) -> Unit = { target?.postValue(Resource(Status.ERROR, null)) },
        call: () -> T
    ) = worker.execute {
        try {
            // call runs on the worker thread, so postValue is used; when call throws, no SUCCESS
            // is posted.
            target?.postValue(Resource(Status.SUCCESS, call()))
        } catch (e: Exception) {
            Log.e("ConnectViewModel", "gateway call failed", e)
            onError(e)
        }
    }

    /**
     * A body makes GatewayClient POST, and the gateway answers with the updated transaction.
     */
    private fun postBroker(body: Map<String, Any>) =
        client.call(transactionPath, TransactionResponse::class.java, body)

    /**
     * The answer is discarded; only a failure leaves a trace, in the log.
     */
    fun updateBroker(broker: String) = request(null) { postBroker(mapOf("broker" to broker)) }

    /**
     * Answers on redirectParams, which the chooser observes while it waits for the redirect.
     */
    fun setBroker(config: BrokerConfig, deviceInfo: Map<String, String>) = request(redirectParams) {
        postBroker(mapOf("broker" to config.broker, "deviceInfo" to deviceInfo))
    }

    fun setMidSessionBroker(config: BrokerConfig, deviceInfo: Map<String, String>) = request(null) {
        postBroker(mapOf("broker" to config.broker, "deviceInfo" to deviceInfo, "midSession" to true))
    }

    /**
     * GatewayClient puts the error body in the exception message, so an answer such as 410 with
     * {"error":"transactionIdExpired"} matches here and goes to errorMessages, not
     * transactionStatus.
     */
    fun fetchRedirectParams() = request(transactionStatus, {
        if (it.message?.contains("transactionIdExpired") == true) errorMessages.postValue("transactionIdExpired")
        else transactionStatus.postValue(Resource(Status.ERROR, null))
    }) {
        // The fresh transaction replaces the session's copy before it is posted, so the getters
        // above see it as soon as observers do.
        client.call(transactionPath, TransactionResponse::class.java).also { session.transaction = it }
    }

    fun checkMarketStatus(broker: String) = request(marketStatus) {
        client.call("/markets/$broker", MarketStatusResponse::class.java)
    }

    /**
     * Does nothing when the partner set no listener.
     */
    fun sendResult(success: Boolean, result: PriroviaGatewaySdk.Result, data: String?, code: Int, error: String?) {
        PriroviaGatewaySdk.listener?.onResult(success, result, data, code, error)
    }

    /**
     * Does nothing without a Mixpanel instance.
     */
    fun trackEvent(mixpanel: MixpanelAPI?, name: String, properties: Map<String, Any?>) {
        mixpanel?.trackMap(name, properties)
    }

    fun logError(error: String, code: Int) {
        Log.e("ConnectViewModel", "$code: $error")
    }

    /**
     * Adds a breadcrumb to the given Breadcrumb and then captures a message, so the breadcrumb is
     * attached to that captured event.
     */
    fun captureError(
        handled: Boolean,
        error: String,
        message: String,
        data: String?,
        transactionId: String?,
        breadcrumb: Breadcrumb,
        category: String,
        key: String
    ) {
        breadcrumb.category = category
        breadcrumb.message = "$key: $message"
        breadcrumb.setData("handled", handled)
        breadcrumb.setData("error", error)
        // A missing transaction id is recorded as "NA", so the field is always present.
        breadcrumb.setData("transactionId", transactionId ?: "NA")
        data?.let { breadcrumb.setData("data", it) }
        Sentry.addBreadcrumb(breadcrumb)
        // For example, category "bridge", error "E" and message "bad" capture "bridge: E bad".
        Sentry.captureMessage("$category: $error $message")
    }
}
