/*
 * Runs a subscription offer screen. On start it sets up the in-app billing helper and queries
 * owned purchases, then stores in the "is_ads" preference whether the "free" or "paid"
 * subscription id from the remote config is owned. If one is owned, the screen closes at once;
 * otherwise the buy and close controls get their click listeners. The "show" extra decides the
 * exit: with 1, a close button appears and leaving opens MainActivity, while any other value
 * starts DialogTwo whenever this activity pauses. Purchase results arrive through
 * onActivityResult, which hands them to the helper so the purchase listener runs.
 */
package com.velvario.zipandunzipfiles.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.content.SharedPreferences
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.analytics.FirebaseAnalytics
import com.velvario.zipandunzipfiles.MainActivity
import com.velvario.zipandunzipfiles.R
import com.velvario.zipandunzipfiles.sub.helper.IabHelper
import com.velvario.zipandunzipfiles.sub.helper.IabResult
import com.velvario.zipandunzipfiles.sub.helper.Inventory
import com.velvario.zipandunzipfiles.sub.helper.Purchase
import com.velvario.zipandunzipfiles.util.RemoteConfigs

class DialogOne : AppCompatActivity() {
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * This holds the "show" extra, and stays 0 when that extra is absent.
     */
    var show = 0
    /**
     * It stays null until initSub creates it, and buySubscriptionFree does nothing while it is
     * null.
     */
    internal var mBillingHelper: IabHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // The is_ads flag written below lives in "SDK_ZIP", the preferences file every reader opens.
        sharedPreferences = getSharedPreferences("SDK_ZIP", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
        setContentView(R.layout.dialog_one)
        try {
            // The extras are null when the launching Intent carried none; the !! then throws, and
            // the catch leaves show at 0.
            show = intent.extras!!.getInt("show", 0)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        // The image slides 30 pixels right and back every 300 ms, repeating until the activity
        // ends.
        val animTran = TranslateAnimation(0f, 30f, 0f, 0f)
        animTran.duration = 300
        animTran.repeatCount = Animation.INFINITE
        animTran.repeatMode = Animation.REVERSE
        animTran.fillAfter = false
        findViewById<AppCompatImageView>(R.id.imgRight).startAnimation(animTran)
        val imgCloseSub = findViewById<ImageView>(R.id.imgCloseSub)
        // The close button is reachable only when show is 1.
        if (show == 1) {
            imgCloseSub.visibility = View.VISIBLE
        } else {
            imgCloseSub.visibility = View.GONE
        }
        initSub()
    }

    /**
     * The back press is ignored because super is not called, so the screen is left only through
     * the billing callbacks and the click listeners.
     */
    override fun onBackPressed() {

    }

    private fun initSub() {
        mBillingHelper = IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY")
        try {
            // This listener runs once setup ends. If setup fails, the screen finishes and, when
            // show is 1, opens MainActivity.
            mBillingHelper!!.startSetup(IabHelper.OnIabSetupFinishedListener { result ->
                if (!result.isFailure) {
                    mBillingHelper!!.queryInventoryAsync(object : IabHelper.QueryInventoryFinishedListener {
                        override fun onQueryInventoryFinished(result: IabResult?, inventory: Inventory?) {
                            // Either subscription counts as owned, and both ids are read from the
                            // remote config each time this runs.
                            if (inventory!!.hasPurchase(RemoteConfigs.getInstance().config.getString("free")) ||
                                    inventory.hasPurchase(RemoteConfigs.getInstance().config.getString("paid"))) {
                                // A value of 1 records an owned subscription and 0 records none;
                                // apply writes to disk in the background.
                                editor.putInt("is_ads", 1)
                                editor.apply()
                                if (show == 1) {
                                    startActivity(Intent(this@DialogOne, MainActivity::class.java))
                                }
                                finish()

                            } else {
                                editor.putInt("is_ads", 0)
                                editor.apply()
                                // The listeners are attached only after the inventory query
                                // reports no subscription, so taps before that do nothing.
                                findViewById<TextView>(R.id.btnFree).setOnClickListener {
                                    try {
                                        buySubscriptionFree()
                                    } catch (e: IabHelper.IabAsyncInProgressException) {
                                        e.printStackTrace()
                                    }
                                    val params = Bundle()
                                    params.putString("buyFreeDialog1", "clickFreeDialog1")
                                    firebaseAnalytics.logEvent("ClickFreeDialog1", params)
                                    // The click is logged to analytics before the screen finishes.
                                    finish()
                                }
                                // Tapping the animated image also starts the purchase flow, but
                                // without logging or finishing.
                                findViewById<AppCompatImageView>(R.id.imgRight).setOnClickListener {
                                    try {
                                        buySubscriptionFree()
                                    } catch (e: IabHelper.IabAsyncInProgressException) {
                                        e.printStackTrace()
                                    }

                                }
                                findViewById<ImageView>(R.id.imgCloseSub).setOnClickListener {
                                    if (show == 1) {
                                        val params = Bundle()
                                        params.putString("closeDialog1", "clickCloseDialog1")
                                        firebaseAnalytics.logEvent("ClickCloseDialog1", params)
                                        startActivity(Intent(this@DialogOne, MainActivity::class.java))
                                    }
                                    finish()
                                }
                            }
                        }
                    })
                } else {
                    finish()
                    if (show == 1) {
                        startActivity(Intent(this@DialogOne, MainActivity::class.java))
                    }
                }
            })
        } catch (e: IabHelper.IabAsyncInProgressException) {
            e.printStackTrace()
        }

    }

    @Throws(IabHelper.IabAsyncInProgressException::class)
    fun buySubscriptionFree() {
        if (mBillingHelper != null) {
            try {
                mBillingHelper!!.launchSubscriptionPurchaseFlow(
                        this,
                        RemoteConfigs.getInstance().config.getString("free"),
                        1001,
                        object : IabHelper.OnIabPurchaseFinishedListener {
                            override fun onIabPurchaseFinished(result: IabResult, info: Purchase?) {
                                if (!result.isFailure) {
                                    // The preference changes and the screen closes only when the
                                    // returned sku equals the "free" id. A failed result or
                                    // another sku leaves both unchanged.
                                    if (info!!.sku == RemoteConfigs.getInstance().config.getString("free")) {
                                        editor.putInt("is_ads", 1)
                                        editor.apply()
                                        finish()
                                        if (show == 1) {
                                            startActivity(Intent(this@DialogOne, MainActivity::class.java))
                                        }
                                    }
                                }
                            }
                        })
            } catch (e: IllegalStateException) {
                // A short toast shows when the helper throws IllegalStateException.
                Toast.makeText(this, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show()
                mBillingHelper!!.flagEndAsync()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The purchase flow's result reaches its listener only through the helper.
        if (mBillingHelper?.handleActivityResult(requestCode, resultCode, data) != true) {
            // Results the helper does not handle, or any result while the helper is null, get the
            // default handling.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onPause() {
        super.onPause()
        // When show is not 1, every pause starts DialogTwo, including the pause caused by
        // finish().
        if (show != 1) {
            startActivity(Intent(this, DialogTwo::class.java))
        }
    }
}
