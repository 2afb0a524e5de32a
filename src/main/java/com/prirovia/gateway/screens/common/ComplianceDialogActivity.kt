/*
 * Shared launcher that starts a screen with the partner's name and logo and the chosen broker as
 * intent extras, and ComplianceDialogActivity's entry point built on it.
 */
package com.prirovia.gateway.screens.common

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.prirovia.gateway.data.models.BrokerConfig

/** Starts a screen with the partner and the selected broker (as JSON) as extras. */
fun startWithBroker(
    activity: Activity,
    screen: Class<out Activity>,
    partnerName: String?,
    partnerLogo: String?,
    brokerConfig: BrokerConfig?
) {
    // The broker travels as a JSON string under "brokerConfig"; a null config is written as the
    // JSON text null.
    activity.startActivity(
        Intent(activity, screen)
            .putExtra("partnerName", partnerName)
            .putExtra("partnerLogo", partnerLogo)
            .putExtra("brokerConfig", Gson().toJson(brokerConfig))
    )
}

class ComplianceDialogActivity : AppCompatActivity() {
    companion object {
        /**
         * Here brokerConfig may be null, unlike the consent screen's launch.
         */
        fun launch(activity: Activity, partnerName: String?, partnerLogo: String?, brokerConfig: BrokerConfig?) =
            startWithBroker(activity, ComplianceDialogActivity::class.java, partnerName, partnerLogo, brokerConfig)
    }
}
