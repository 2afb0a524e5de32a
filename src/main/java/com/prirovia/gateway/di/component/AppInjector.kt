/*
 * Wires the chooser's view-model factory by hand: inject builds a GatewayClient for the SDK's
 * current baseUrl and opens the same private preferences file that startTransaction saves the
 * session to.
 */
package com.prirovia.gateway.di.component

import com.prirovia.gateway.di.factory.ConnectViewModelFactory
import com.prirovia.gateway.network.GatewayClient
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.screens.connect.activity.BrokerChooserActivity
import com.prirovia.gateway.utils.PreferenceHelper

/** Hand-written injector: sets each screen's @Inject fields. */
object AppInjector {
    /**
     * Returns the object itself so callers can chain activityComponent().
     */
    fun getInstance() = this

    fun activityComponent() = ActivityComponent
}

object ActivityComponent {
    fun inject(activity: BrokerChooserActivity) {
        // baseUrl is read here, so a later change to it doesn't reach this client.
        activity.viewModelFactory = ConnectViewModelFactory(
            GatewayClient(PriroviaGatewaySdk.baseUrl),
            PreferenceHelper.getPreferences(activity, "com.prirovia.gateway")
        )
    }
}
