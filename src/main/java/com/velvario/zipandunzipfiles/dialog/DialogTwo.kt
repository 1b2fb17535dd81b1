/*
 * Shows a subscription offer and records in the "SDK_ZIP" preferences, under "is_ads", whether the
 * user owns a subscription. onCreate reads the "show" extra and starts billing setup. If setup
 * fails, the activity closes. If setup succeeds, the inventory is queried: owning the "free" or
 * "paid" SKU stores 1 and closes, and owning neither stores 0 and activates the OK and Cancel
 * buttons. OK launches the "free" subscription purchase, and a matching successful purchase stores
 * 1. Each exit path starts MainActivity unless "show" is 1.
 */
package com.velvario.zipandunzipfiles.dialog

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.analytics.FirebaseAnalytics
import com.velvario.zipandunzipfiles.MainActivity
import com.velvario.zipandunzipfiles.R
import com.velvario.zipandunzipfiles.sub.helper.IabHelper
import com.velvario.zipandunzipfiles.sub.helper.IabHelper.IabAsyncInProgressException
import com.velvario.zipandunzipfiles.util.RemoteConfigs

class DialogTwo : AppCompatActivity() {

    /**
     * Created in initSub. The setup, inventory and purchase callbacks all go through it, and
     * buySubscriptionFree does nothing while it is null.
     */
    internal var mBillingHelper: IabHelper? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    /**
     * Read from the "show" extra. A value of 1 means no MainActivity is started on exit; any other
     * value, including the default 0, starts it.
     */
    var show = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        sharedPreferences = getSharedPreferences("SDK_ZIP", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
        // The layout must be set before initSub, because the inventory callback looks up txtOk and
        // txtCancel.
        setContentView(R.layout.dialog_two)

        try {
            // With no extras, extras!! throws, the exception is caught and show stays 0.
            show = intent.extras!!.getInt("show",0)
        } catch (e:NullPointerException){
            e.printStackTrace()
        }

        initSub()
    }

    override fun onBackPressed() {
        // Back is disabled while this dialog is shown
    }

    private fun initSub() {
        this.mBillingHelper = IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY")
        try {
            // Setup completes asynchronously, so everything below runs later inside this listener
            // rather than during onCreate.
            this.mBillingHelper!!.startSetup(IabHelper.OnIabSetupFinishedListener { result ->
                if (result.isFailure) {
                    finish()
                    if (show != 1) {
                        startActivity(Intent(this@DialogTwo, MainActivity::class.java))
                    }

                } else {
                    // Inventory is only queried after setup reports success.
                    this@DialogTwo.mBillingHelper!!.queryInventoryAsync(IabHelper.QueryInventoryFinishedListener { _, inventory ->
                        if (inventory.hasPurchase(RemoteConfigs.getInstance().config.getString("free")) || inventory.hasPurchase(RemoteConfigs.getInstance().config.getString("paid"))) {

                            editor.putInt("is_ads", 1).apply()
                            if (show != 1) {
                                startActivity(Intent(this@DialogTwo, MainActivity::class.java))
                            }
                            finish()
                        } else {
                            // Storing 0 here overwrites any 1 written by an earlier run when
                            // neither SKU is owned now.
                            editor.putInt("is_ads", 0).apply()
                            // These buttons only get listeners in this branch, so taps before the
                            // inventory result arrives do nothing.
                            findViewById<TextView>(R.id.txtOk).setOnClickListener {
                                try {
                                    buySubscriptionFree()
                                } catch (e: IabAsyncInProgressException) {
                                    e.printStackTrace()
                                }

                                val bundle = Bundle()
                                bundle.putString("buyFreeDialog2", "clickFreeDialog2")
                                firebaseAnalytics.logEvent("ClickFreeDialog2", bundle)
                                finish()
                            }

                            findViewById<TextView>(R.id.txtCancel).setOnClickListener {
                                finish()
                                val bundle = Bundle()
                                bundle.putString("closeDialog2", "clickCloseDialog2")
                                firebaseAnalytics.logEvent("ClickCloseDialog2", bundle)
                            }
                        }
                    })
                }
            })
        } catch (e: IabAsyncInProgressException) {
            e.printStackTrace()
        }

    }

    @Throws(IabAsyncInProgressException::class)
    fun buySubscriptionFree() {
        if (mBillingHelper != null) {
            try {
                // The listener accepts a result only when it is not a failure and the purchased
                // SKU equals the current "free" SKU; other results leave "is_ads" unchanged.
                mBillingHelper!!.launchSubscriptionPurchaseFlow(this, RemoteConfigs.getInstance().config.getString("free"), 1001, IabHelper.OnIabPurchaseFinishedListener { result, purchase ->
                    if (!result.isFailure && purchase.sku == RemoteConfigs.getInstance().config.getString("free")) {
                        editor.putInt("is_ads", 1).apply()
                        finish()
                        if (show != 1) {
                            startActivity(Intent(this@DialogTwo, MainActivity::class.java))
                        }
                    }
                })
            } catch (e: IllegalStateException) {
                Toast.makeText(this, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show()
                mBillingHelper!!.flagEndAsync()
            }

        }
    }
}
