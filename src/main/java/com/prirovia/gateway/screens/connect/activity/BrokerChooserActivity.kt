/*
 * Runs the broker-selection step of a gateway transaction and decides where the user goes next.
 * onCreate injects dependencies, restores view-model state, attaches observers for
 * expired-transaction errors, transaction status and market status, then routes by broker count.
 * With exactly one broker it is selected directly, with none a NO_BROKER_ERROR result is sent and
 * the screen closes, and otherwise a web page lists the brokers and talks back through JsBridge. A
 * chosen broker is saved to a recent list and stored in the view model, then leads to redirect
 * params, a market check, or the compliance or consent screen. Each error exit tracks an event,
 * logs it, sends an ERROR result and finishes.
 */
package com.prirovia.gateway.screens.connect.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.prirovia.gateway.data.SdkConstants
import com.prirovia.gateway.data.models.BrokerConfig
import com.prirovia.gateway.databinding.ScgatewayActivityBrokerChooserBinding
import com.prirovia.gateway.di.component.AppInjector
import com.prirovia.gateway.di.factory.ConnectViewModelFactory
import com.prirovia.gateway.network.Status
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.screens.common.ComplianceDialogActivity
import com.prirovia.gateway.screens.leadgen.activity.LeadGenActivity
import com.prirovia.gateway.ui.connect.viewmodel.ConnectViewModel
import com.prirovia.gateway.utils.PreferenceHelper
import com.prirovia.gateway.utils.getDeviceInfo

import io.sentry.Breadcrumb

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * @suppress
 */
class BrokerChooserActivity : AppCompatActivity() {

    companion object {
        /**
         * Starts this screen with the enter and exit transition animations switched off.
         */
        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, BrokerChooserActivity::class.java))
            activity.overridePendingTransition(0, 0)
        }
    }

    // injected view model factory
    @Inject
    lateinit var viewModelFactory: ConnectViewModelFactory
    /**
     * Assigned in onCreate before any view is touched; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var brokerChooserBinding: ScgatewayActivityBrokerChooserBinding

    // view model variables
    private val viewModel by lazy { ViewModelProvider(this, viewModelFactory).get(ConnectViewModel::class.java) }

    // list of brokers which will be shown in recent brokers section
    private var recentBrokers: MutableList<String> = mutableListOf()

    /**
     * The no-argument Handler binds to the looper of the thread that first reads it; onPause drops
     * every callback and message queued on it.
     */
    private val handler by lazy { Handler() }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Reads and writes the recent broker list as a JSON array string in preferences.
     */
    private val gson by lazy { Gson() }

    // preferences
    private val preferences by lazy { PreferenceHelper.getPreferences(this, "com.prirovia.gateway") }

    // mixpanel integration
    private var mixpanel: MixpanelAPI? = null

    // logs
    private val shownKey = "BrokerChooserShown"
    /**
     * Passed, together with logTag and shownKey, to each captureError call made from this
     * activity.
     */
    private val breadcrumb = Breadcrumb()
    private val logTag = "BrokerChooser"

    /**
     * Reached from the web page's USER_CANCELLED message. In a mid-session flow the screen just
     * finishes and no result is sent here; otherwise a close event is tracked and
     * finishWithClosedError reports CLOSED_BROKER_CHOOSER to the partner.
     */
    fun onUserClosedPublic() {
        if (viewModel.isMidSession()) {
            finish()
        } else {
            viewModel.trackEvent(
                mixpanel, "SDK - User closed",
                mapOf(
                    "transactionStatus" to viewModel.transactionStatusResponse()?.transaction?.status
                )
            )
            finishWithClosedError()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // inject dependencies before super.onCreate()
        AppInjector.getInstance().activityComponent().inject(this)

        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
        brokerChooserBinding = ScgatewayActivityBrokerChooserBinding.inflate(layoutInflater)
        setContentView(brokerChooserBinding.root)

        // show loader at the beginning
        if (viewModel.isMidSession()) {
            // The loader is shown only mid-session; onPageCommitVisible hides it once the web page
            // first draws.
            brokerChooserBinding.scgatewayWebViewLoader.visibility = View.VISIBLE
        }

        // A failure here is recorded but does not stop the screen; mixpanel stays null and is
        // passed as null to every later trackEvent call.
        try {
            mixpanel = MixpanelAPI.getInstance(this, viewModel.sdkConfig().mixpanel?.projectKey)
        } catch (e: Exception) {
            e.printStackTrace()
            viewModel.captureError(
                false,
                e.toString(),
                "NA",
                null,
                viewModel.transactionId(),
                breadcrumb,
                logTag,
                shownKey
            )
        }
        // Runs before the observers are attached and before routing, so whatever it restores is in
        // place when those steps read the view model.
        viewModel.restoreState(viewModel.savedState())

        // Observers go in before routing so that any result routing triggers reaches them.
        observeViewModelEvents()
        routeInitialState()
    }

    override fun onPause() {
        super.onPause()
        // Clears all pending work on handler whenever the screen leaves the foreground.
        handler.removeCallbacksAndMessages(null)
    }

    private fun observeViewModelEvents() {

        viewModel.errorMessages().observe(this, Observer {
            // Only this message, matched without regard to case, is acted on; any other error
            // message is ignored by this observer.
            if (it.equals("transactionIdExpired", ignoreCase = true)) {
                Log.e("BrokerChooser", "transactionIdExpired")
                val expiredError = SdkConstants.ErrorMap.TRANSACTION_EXPIRED_BEFORE
                viewModel.trackEvent(
                    mixpanel,
                    "SDK - Response to partner",
                    mapOf(
                        "transactionStatus" to viewModel.transactionStatusResponse()?.transaction?.status,
                        "Intent" to viewModel.transactionStatusResponse()?.transaction?.intent,
                        "error_code" to expiredError.code,
                        "error_message" to expiredError.error
                    )
                )
                viewModel.logError(expiredError.error, expiredError.code)
                viewModel.sendResult(
                    false,
                    PriroviaGatewaySdk.Result.ERROR,
                    null,
                    expiredError.code,
                    expiredError.error
                )
                finish()
            }
        })

        viewModel.transactionStatus().observe(this, Observer {
            // Non-null data and an ERROR status are checked separately, so one emission can take
            // both branches.
            val priroviaTransaction = it.data
            if (priroviaTransaction != null) {
                // store intent
                viewModel.setTransactionIntent(priroviaTransaction.transaction.intent)
                // transactions other than rebalance resolve the broker first
                if (priroviaTransaction.transaction.intent == "TRANSACTION") {
                    val orderConfig =
                        priroviaTransaction.transaction.orderConfig
                    // Example: type "rebalance" goes straight to consent; type "buy" or a null
                    // orderConfig makes the comparison false, so prefillBroker starts a market
                    // check whose answer arrives in the marketStatus observer.
                    if (orderConfig?.type.equals("rebalance", ignoreCase = true).not()) {
                        prefillBroker()
                    } else {
                        navigateToConsent()
                    }
                } else {
                    navigateToConsent()
                }
            }
            // Records the failure and closes the screen; no sendResult call is made on this path.
            if (it.status == Status.ERROR) {
                viewModel.captureError(
                    false,
                    "NA",
                    "BCA: transactionId status check failed",
                    null,
                    viewModel.transactionId(),
                    breadcrumb,
                    logTag,
                    shownKey
                )
                finish()
            }
        })

        viewModel.marketStatus().observe(this, Observer {
            val response = it.data
            if (response != null) {
                // A null inner data object counts as closed market, and also fails the amoActive
                // check below.
                val isMarketOpen = response.data?.marketOpen == true

                // proceed further if the market is open or AMO orders are allowed
                if (isMarketOpen || (response.data?.amoActive == true && viewModel.isAmoAllowed())) {
                    navigateToConsent()
                } else {
                    // Before reporting the closed market, the selected broker name, when known, is
                    // passed to updateBroker.
                    viewModel.selectedBrokerConfig()?.broker?.let { broker -> viewModel.updateBroker(broker) }

                    viewModel.trackEvent(
                        mixpanel,
                        "SDK - Response to partner",
                        mapOf(
                            "transactionStatus" to viewModel.transactionStatusResponse()?.transaction?.status,
                            "Intent" to viewModel.transactionStatusResponse()?.transaction?.intent,
                            "error_code" to SdkConstants.ErrorMap.MARKET_CLOSED_ERROR.code,
                            "error_message" to SdkConstants.ErrorMap.MARKET_CLOSED_ERROR.error
                        )
                    )
                    viewModel.logError(
                        SdkConstants.ErrorMap.MARKET_CLOSED_ERROR.error,
                        SdkConstants.ErrorMap.MARKET_CLOSED_ERROR.code,
                    )
                    viewModel.sendResult(
                        false,
                        PriroviaGatewaySdk.Result.ERROR,
                        null,
                        SdkConstants.ErrorMap.MARKET_CLOSED_ERROR.code,
                        SdkConstants.ErrorMap.MARKET_CLOSED_ERROR.error
                    )

                    finish()
                }
            }
            if (it.status == Status.ERROR) {
                // Records the failure and closes the screen without a sendResult call on this
                // path.
                viewModel.captureError(
                    false,
                    "NA",
                    "BCA: market status check failed",
                    null,
                    viewModel.transactionId(),
                    breadcrumb,
                    logTag,
                    shownKey
                )
                finish()
            }
        })

    }

    private fun routeInitialState() {
        when {
            // Example: a list of one broker skips the web page and selects that broker at once;
            // two or more brokers load the web page instead.
            viewModel.brokers().size == 1 -> {
                selectBroker(viewModel.brokers()[0])
            }
            // An empty list ends the flow with NO_BROKER_ERROR, following the same track, log,
            // send result and finish order as the other error exits.
            viewModel.brokers().isEmpty() -> {
                viewModel.trackEvent(
                    mixpanel,
                    "SDK - Response to partner",
                    mapOf(
                        "transactionStatus" to viewModel.transactionStatusResponse()?.transaction?.status,
                        "Intent" to viewModel.transactionStatusResponse()?.transaction?.intent,
                        "error_code" to SdkConstants.ErrorMap.NO_BROKER_ERROR.code,
                        "error_message" to SdkConstants.ErrorMap.NO_BROKER_ERROR.error
                    )
                )
                viewModel.logError(
                    SdkConstants.ErrorMap.NO_BROKER_ERROR.error,
                    SdkConstants.ErrorMap.NO_BROKER_ERROR.code
                )
                viewModel.sendResult(
                    false,
                    PriroviaGatewaySdk.Result.ERROR,
                    null,
                    SdkConstants.ErrorMap.NO_BROKER_ERROR.code,
                    SdkConstants.ErrorMap.NO_BROKER_ERROR.error
                )
                finish()
            }
            else -> {
                setupWebView()
            }
        }

    }

    /**
        Initialise WebView with basic settings
     **/
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // JavaScript and DOM storage are needed by the broker page and its bridge calls.
        brokerChooserBinding.scgatewayWebView.apply {
            visibility = View.VISIBLE
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            // With these two settings, a page request to open a new window reaches onCreateWindow
            // below instead of loading in place.
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.setSupportMultipleWindows(true)
            setBackgroundColor(Color.TRANSPARENT)
            // Remote debugging of the page is turned on only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

            webChromeClient = object : WebChromeClient() {
                // A throwaway WebView is handed back through the transport message so that the new
                // window's first navigation lands in its shouldOverrideUrlLoading. It is not added
                // to the layout; it only catches the URL and passes it to another app with
                // ACTION_VIEW. Returning true tells the WebView that a window was supplied. A null
                // resultMsg would throw at the !! below.
                override fun onCreateWindow(
                    view: WebView, isDialog: Boolean,
                    isUserGesture: Boolean, resultMsg: Message?
                ): Boolean {
                    // links loaded in a new window are opened in an external app
                    val newWebView = WebView(view.context)
                    newWebView.webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            webView: WebView,
                            url: String
                        ): Boolean {
                            Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                                startActivity(this)
                            }
                            return true
                        }
                    }
                    val transport = resultMsg!!.obj as WebView.WebViewTransport
                    transport.webView = newWebView
                    resultMsg.sendToTarget()
                    return true
                }
            }

            // js bridge interface
            addJavascriptInterface(JsBridge(this@BrokerChooserActivity), "AndroidBridge")
            // The bridge object registered just above is exposed to the page as
            // window.AndroidBridge.
            webViewClient = object : WebViewClient() {
                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    sslError: SslError?
                ) {
                    // On any certificate error the load is cancelled, so the page is not shown.
                    handler?.cancel()
                }

                override fun onPageCommitVisible(view: WebView?, url: String?) {
                    // Hides the loader once the first frame of the page is visible.
                    brokerChooserBinding.scgatewayWebViewLoader.visibility = View.GONE
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Logs each request header; returning false lets the WebView load the URL
                    // itself.
                    request?.requestHeaders?.let { headers ->
                        for ((key, value) in headers) {
                            Log.e("BrokerChooser", "$key $value")
                        }
                    }
                    return false
                }

            }
            loadUrl(viewModel.brokerChooserUrl())

            // Cookies, including third-party ones, are accepted for this WebView; the setting is
            // applied right after the load is started.
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(brokerChooserBinding.scgatewayWebView, true)
        }
    }

    private fun prefillBroker() {
        // Tries the preselected broker first, then the selected config's broker, and passes an
        // empty string when neither is set; the answer arrives in the marketStatus observer.
        viewModel.checkMarketStatus(
            viewModel.preselectedBroker() ?: viewModel.selectedBrokerConfig()?.broker ?: ""
        )
    }

    /**
     * May run on the main thread (single-broker routing) or on the bridge thread
     * (LOGIN_BUTTON_CLICKED). The broker is saved to the recent list and stored as the selected
     * config before launch reads it. Outside a mid-session flow the broker name is also sent
     * through updateBroker.
     */
    private fun selectBroker(config: BrokerConfig) {
        viewModel.resetSelectedBroker()
        saveRecentBroker(config.broker)
        viewModel.setSelectedBrokerConfig(config)

        if (viewModel.isMidSession().not()) {
            viewModel.selectedBrokerConfig()?.let { config ->
                config.broker?.let {
                    Log.d("BrokerChooserActivity", "updating broker")
                    viewModel.updateBroker(it)
                }
            }
        }

        // Resolves to the private launch(BrokerConfig) below, not the companion's
        // launch(Activity), because of the argument type.
        launch(config)
    }

    private fun launch(config: BrokerConfig) {
        // Mid-session, the broker is set with device info and proceedToNext goes straight to
        // consent. Otherwise the broker is set; an iframe-platform broker with the toggle flag off
        // only attaches the redirect observer and starts no fetch here, while other brokers call
        // proceedToNext, which fetches redirect params.
        if (viewModel.isMidSession()) {
            viewModel.setMidSessionBroker(config, getDeviceInfo(this))
            proceedToNext()
        } else {
            viewModel.setBroker(config, getDeviceInfo(this))
            if (config.isIframePlatform && viewModel.isLeprechaunMode().not()) {
                // LiveData.observe must be called on the main thread, and this path can be entered
                // from the bridge thread, so the observer is attached from a main-dispatcher
                // coroutine.
                CoroutineScope(Dispatchers.Main).launch {
                    observeRedirect()
                }
            } else {
                proceedToNext()
            }
        }
    }

    private fun proceedToNext() {
        if (viewModel.isMidSession()) {
            navigateToConsent()
        } else {
            // The fetched params are delivered to the redirectParams observer attached by
            // observeRedirect.
            viewModel.fetchRedirectParams()
        }
    }

    /**
     * Launched when the user chooses to sign up from the broker chooser web page.
     */
    private fun launchLeadGen() {
        viewModel.trackEvent(
            mixpanel,
            "SDK - Launched LeadGen from broker chooser",
            mapOf(
                "transactionStatus" to viewModel.transactionStatusResponse()?.transaction?.status,
                "ListOfBrokerPartnersShown" to viewModel.brokerPartnersShown()
            )
        )
        // The second argument is passed as null; finishing removes the chooser so back navigation
        // does not return to it.
        LeadGenActivity.launch(this, null)
        finish()
    }

    /**
     * Tracks the selected broker and opens either the compliance dialog or the connected consent screen.
     */
    private fun navigateToConsent() {
        viewModel.trackEvent(
            mixpanel,
            "SDK - Broker selected",
            mapOf(
                "transactionStatus" to viewModel.transactionStatusResponse()?.transaction?.status,
                "Intent" to viewModel.transactionStatusResponse()?.transaction?.intent,
                "ListOfBrokerPartnersShown" to viewModel.brokerPartnersShown(),
                "BrokerNameSelected" to viewModel.selectedBrokerConfig()?.broker
            )
        )
        // intercept compliance dialog
        when {
            // An existing session plus a selected config carrying gatewayLoginConsent skips the
            // compliance dialog.
            viewModel.existingSession() != null && viewModel.selectedBrokerConfig()?.gatewayLoginConsent != null && viewModel.selectedBrokerConfig() != null -> {
                // skip compliance and go ahead
            }
            // With no session, a config carrying gatewayLoginConsent and exactly one broker in the
            // list, the dialog is skipped as well; any other case opens it.
            viewModel.existingSession() == null && viewModel.selectedBrokerConfig()?.gatewayLoginConsent != null && viewModel.brokers().size == 1 -> {
                // single broker, skip compliance and go ahead
            }
            else -> {
                ComplianceDialogActivity.launch(
                    this,
                    viewModel.partnerName(),
                    viewModel.partnerLogo(),
                    viewModel.selectedBrokerConfig()
                )
                finish()
                // Returning here keeps the consent screen below from also being launched.
                return
            }
        }

        // Reached only when one of the two cases above matched, and both need a non-null
        // selectedBrokerConfig() for their gatewayLoginConsent check, so the !! holds as long as
        // that call returns the same value each time.
        ConnectedConsentActivity.launch(
            this,
            viewModel.partnerName(),
            viewModel.partnerLogo(),
            viewModel.selectedBrokerConfig()!!
        )
        finish()
    }

    private fun finishWithClosedError() {
        // Reports CLOSED_BROKER_CHOOSER in the same order as the other error exits: track the
        // partner response, log the error, send the ERROR result, then finish.
        viewModel.trackEvent(
            mixpanel, "SDK - Response to partner",
            mapOf(
                "transactionStatus" to viewModel.transactionStatusResponse()?.transaction?.status,
                "Intent" to viewModel.transactionStatusResponse()?.transaction?.intent,
                "error_code" to SdkConstants.ErrorMap.CLOSED_BROKER_CHOOSER.code,
                "error_message" to SdkConstants.ErrorMap.CLOSED_BROKER_CHOOSER.error
            )
        )
        viewModel.logError(
            SdkConstants.ErrorMap.CLOSED_BROKER_CHOOSER.error,
            SdkConstants.ErrorMap.CLOSED_BROKER_CHOOSER.code
        )
        viewModel.sendResult(
            false,
            PriroviaGatewaySdk.Result.ERROR,
            null,
            SdkConstants.ErrorMap.CLOSED_BROKER_CHOOSER.code,
            SdkConstants.ErrorMap.CLOSED_BROKER_CHOOSER.error
        )
        finish()
    }

    override fun onBackPressed() {
        // Mirrors onUserClosedPublic, but tracks a device-back-button event before reporting the
        // close.
        if (viewModel.isMidSession()) {
            finish()
        } else {
            // user has clicked on device back button
            viewModel.trackEvent(
                mixpanel, "SDK - Device Back Button Clicked",
                mapOf(
                    "transactionStatus" to viewModel.transactionStatusResponse()?.transaction?.status
                )
            )
            finishWithClosedError()
        }
    }

    /** recent brokers
     */
    private fun getRecentBrokerList(): MutableList<String> {
        // Reads the JSON array stored under recent_brokers; any parse exception yields a new empty
        // list. Each call returns a fresh list object, so callers may change it without touching
        // what is stored.
        val jsonList = preferences.getString("recent_brokers", "")
        val type = object : TypeToken<ArrayList<String>>() {}.type
        return try {
            gson.fromJson<MutableList<String>>(jsonList, type)
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    private fun saveRecentBroker(brokerName: String) {
        // Example: stored ["a","b"] and choosing "a" gives ["b","a"]: an existing entry is removed
        // and re-added at the end, so the newest broker is last and names are not repeated. The
        // list has no size limit.
        recentBrokers = getRecentBrokerList()
        if (recentBrokers.isEmpty()) {
            recentBrokers.add(brokerName)
        } else {
            if (recentBrokers.contains(brokerName)) {
                recentBrokers.remove(brokerName)
            }
            recentBrokers.add(brokerName)
        }
        val json = gson.toJson(recentBrokers)
        PreferenceHelper.putValue(preferences, "recent_brokers", json)
        // Marks the user as returning; postManageWindow sends this flag to the page as
        // isReturningUser.
        PreferenceHelper.putValue(preferences, "returning_user", true)
    }

    private fun buildRecentBrokersArray(): JSONArray {
        val brokers = getRecentBrokerList()
        // Example: stored ["b","a"] becomes ["a","b"], newest first. Only the freshly read copy is
        // reversed, never the stored value.
        return if (brokers.isEmpty()) JSONArray()
        else {
            // most recently used broker first
            brokers.reverse()
            JSONArray(brokers)
        }
    }

    private fun postManageWindow() {
        // Builds {"type":"MANAGE_WINDOW","argument":{...}} as the reply to the page's
        // CONNECT_LOADED handshake. org.json's put drops the key when the value is null, so any
        // null view-model value is simply left out of argument.
        val platformMessage = JSONObject()
        platformMessage.put("type", "MANAGE_WINDOW")
        val argument = JSONObject().apply {
            put("secondaryStatus", viewModel.secondaryStatus())
            put("intent", viewModel.transactionIntent())
            put("intentData", viewModel.intentData())
            put("recentBrokers", buildRecentBrokersArray())
            put("isReturningUser", preferences.getBoolean("returning_user", false))
        }
        platformMessage.put("argument", argument)
        // the message is passed as a quoted JS string literal
        runOnUiThread {
            // Called from the bridge thread, so the call is posted to the UI thread, where WebView
            // methods must run. Because the text is quoted, window.postToConnect receives a JSON
            // string, not an object.
            brokerChooserBinding.scgatewayWebView.loadUrl(
                "javascript:window.postToConnect(${JSONObject.quote(platformMessage.toString())})"
            )
        }

        // This tracking call runs on the calling thread right after the post is queued, so it may
        // happen before the page gets the message.
        viewModel.trackEvent(
            mixpanel,
            "SDK - Broker-chooser viewed",
            mapOf(
                "transactionStatus" to viewModel.transactionStatusResponse()?.transaction?.status,
                "ListOfBrokerPartnersShown" to viewModel.brokerPartnersShown()
            )
        )
    }

    private fun observeRedirect() {
        // Each call adds another observer on the same LiveData. Non-null data moves on through
        // proceedToNext, and an ERROR status closes the screen without a sendResult call here.
        viewModel.redirectParams().observe(this, Observer {
            val priroviaTransaction = it.data
            if (priroviaTransaction != null) {
                proceedToNext()
            }
            if (it.status == Status.ERROR) {
                finish()
            }
        })
    }

    /**
     * The webapp calls this method to pass different actions to the android web view
     */
    inner class JsBridge(mContext: Context) {
        /**
         * Called by the page on a WebView background thread, not the UI thread. The body must be
         * JSON with a type field: malformed text or a missing type makes JSONObject throw
         * JSONException. Unrecognised types are ignored.
         */
        @JavascriptInterface
        fun postToNativeSdk(body: String) {
            Log.i("BrokerChooser", "postToNativeSdk $body")
            val jsonResponse = JSONObject(body)
            when (jsonResponse["type"]) {
                "CONNECT_LOADED" -> {
                    Log.i("BrokerChooser", "Handshake from Connect web")
                    postManageWindow()
                }
                "USER_SIGNUP" -> {
                    Log.i("BrokerChooser", "Launching lead gen ")
                    launchLeadGen()
                }
                "USER_CANCELLED" -> {
                    Log.i("BrokerChooser", "User Cancelled")
                    onUserClosedPublic()
                }
                "LOGIN_BUTTON_CLICKED" -> {
                    val broker =
                        jsonResponse.getString("broker").replace("-leprechaun", "")
                    val config =
                        viewModel.brokers().firstOrNull { it.broker == broker }
                    Log.d("BrokerChooser", "launchBrokerPage: $config")
                    config?.let { selectBroker(it) }
                }
            }
        }

        /**
         * Flips the flag that launch reads; while it is on, iframe-platform brokers skip the
         * redirect observer and go through proceedToNext.
         */
        @JavascriptInterface
        fun toggleLeprechaunMode() {
            Log.i("BrokerChooser", "toggleLeprechaunMode: ${viewModel.isLeprechaunMode().not()}")
            if (viewModel.isLeprechaunMode()) {
                viewModel.setLeprechaunMode(false)
            } else {
                viewModel.setLeprechaunMode(true)
            }
        }
    }
}
