/*
 * Inflates the broker chooser layout once and keeps typed references to its root, its web view and
 * its progress bar, so the activity doesn't look views up itself.
 */
package com.prirovia.gateway.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import com.prirovia.gateway.R

/**
 * View binding for scgateway_activity_broker_chooser.xml, written by hand as the Android Gradle
 * plugin would generate it.
 */
class ScgatewayActivityBrokerChooserBinding private constructor(
    val root: View,
    val scgatewayWebView: WebView,
    val scgatewayWebViewLoader: ProgressBar
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ScgatewayActivityBrokerChooserBinding {
            // The layout is inflated with no parent, so the caller must set root as the content
            // view.
            val root = inflater.inflate(R.layout.scgateway_activity_broker_chooser, null)
            // Both lookups assume the ids exist in this layout.
            return ScgatewayActivityBrokerChooserBinding(
                root,
                root.findViewById(R.id.scgateway_web_view),
                root.findViewById(R.id.scgateway_web_view_loader)
            )
        }
    }
}
