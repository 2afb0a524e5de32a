/*
 * Entry point that starts ConnectedConsentActivity through startWithBroker with the same three
 * extras.
 */
package com.prirovia.gateway.screens.connect.activity

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import com.prirovia.gateway.data.models.BrokerConfig
import com.prirovia.gateway.screens.common.startWithBroker

class ConnectedConsentActivity : AppCompatActivity() {
    companion object {
        /**
         * This launch requires a non-null broker config.
         */
        fun launch(activity: Activity, partnerName: String?, partnerLogo: String?, brokerConfig: BrokerConfig) =
            startWithBroker(activity, ConnectedConsentActivity::class.java, partnerName, partnerLogo, brokerConfig)
    }
}
