/*
 * Starts LeadGenActivity with the given params string as its "params" extra.
 */
package com.prirovia.gateway.screens.leadgen.activity

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

class LeadGenActivity : AppCompatActivity() {
    companion object {
        fun launch(activity: Activity, params: String?) {
            // A null params is still put, so the extra exists but holds null.
            activity.startActivity(Intent(activity, LeadGenActivity::class.java).putExtra("params", params))
        }
    }
}
