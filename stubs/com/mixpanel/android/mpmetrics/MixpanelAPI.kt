// Stand-in of Mixpanel's MixpanelAPI (not served by any registry here), with only the members the
// SDK calls. It sends nothing: each tracked event is written to the log.
package com.mixpanel.android.mpmetrics

import android.content.Context
import android.util.Log

class MixpanelAPI private constructor(private val token: String?) {
    companion object {
        @JvmStatic
        fun getInstance(context: Context, token: String?) = MixpanelAPI(token)
    }

    fun trackMap(eventName: String, properties: Map<String, Any?>) {
        Log.i("MixpanelAPI", "[$token] $eventName $properties")
    }
}
