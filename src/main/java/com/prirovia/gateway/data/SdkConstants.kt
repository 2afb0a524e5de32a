package com.prirovia.gateway.data

object SdkConstants {
    /** Errors sent to the partner, each with its own code. */
    enum class ErrorMap(val code: Int, val error: String) {
        NO_BROKER_ERROR(1001, "No broker is available for this transaction"),
        CLOSED_BROKER_CHOOSER(1002, "User closed the broker chooser"),
        MARKET_CLOSED_ERROR(1003, "Market is closed"),
        TRANSACTION_EXPIRED_BEFORE(1004, "Transaction expired before it was completed")
    }
}
