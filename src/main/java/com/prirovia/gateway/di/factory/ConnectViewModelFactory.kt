/*
 * Builds the chooser's ConnectViewModel from the injected gateway client and preferences.
 */
package com.prirovia.gateway.di.factory

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prirovia.gateway.network.GatewayClient
import com.prirovia.gateway.ui.connect.viewmodel.ConnectViewModel

class ConnectViewModelFactory(
    private val client: GatewayClient,
    private val preferences: SharedPreferences
) : ViewModelProvider.Factory {
    /**
     * Every requested class gets a ConnectViewModel, so the cast holds only when ConnectViewModel
     * is what was asked for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ConnectViewModel(client, preferences) as T
}
