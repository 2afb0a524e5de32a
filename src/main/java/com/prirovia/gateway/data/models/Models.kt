/*
 * Data classes that Gson fills from the gateway's JSON answers (config, transaction, market
 * status), plus the Session that holds one transaction's state while the broker chooser runs and
 * is saved as JSON for a recreated process.
 */
package com.prirovia.gateway.data.models

// Gateway answers, read with Gson.

data class BrokerConfig(
    val broker: String,
    val isIframePlatform: Boolean,
    val gatewayLoginConsent: String?
)

data class Mixpanel(val projectKey: String?)

/**
 * brokers drives the chooser: an empty list, one broker and several brokers each lead to a
 * different path.
 */
data class SdkConfig(
    val brokers: List<BrokerConfig>,
    val partnerName: String?,
    val partnerLogo: String?,
    val brokerChooserUrl: String,
    val mixpanel: Mixpanel?
)

data class OrderConfig(val type: String?)

data class Transaction(
    val status: String?,
    val intent: String?,
    val orderConfig: OrderConfig?,
    val secondaryStatus: String?,
    val intentData: String?,
    val preselectedBroker: String?,
    val existingSession: String?,
    val amoAllowed: Boolean
)

data class TransactionResponse(val transaction: Transaction)

/**
 * Both flags are nullable, so a missing field reads as null rather than false.
 */
data class MarketStatus(val marketOpen: Boolean?, val amoActive: Boolean?)

data class MarketStatusResponse(val data: MarketStatus?)

/** The SDK session of one transaction, as started by the partner and saved for a recreated process. */
data class Session(
    val transactionId: String,
    val config: SdkConfig,
    var transaction: TransactionResponse?,
    var intent: String? = transaction?.transaction?.intent,
    var selectedBroker: BrokerConfig? = null,
    var leprechaunMode: Boolean = false,
    var midSession: Boolean = false
)
