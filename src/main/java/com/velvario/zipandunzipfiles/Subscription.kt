/*
 * Decides whether to show a subscription screen or go straight to MainActivity, and runs the
 * purchase flow when the screen is shown. On creation the billing helper is set up and the
 * inventory is queried; owning either product id read from RemoteConfigs stores is_ads = 1 in the
 * "SDK_ZIP" preferences and leaves, while owning neither stores 0 and builds the screen. The
 * layout is set only inside that inventory callback, so initViews and initClicks must run after
 * it. The month and year rows act as a pair of choices kept in sync by checkMonth and checkYear,
 * and the subscribe button buys the product tied to the checked radio. Purchase results come back
 * through onActivityResult to the helper, whose listener saves the flag, logs an analytics event
 * and opens MainActivity.
 */
package com.velvario.zipandunzipfiles

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.text.Html
import android.text.Spanned
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.analytics.FirebaseAnalytics
import com.velvario.zipandunzipfiles.dialog.DialogOne
import com.velvario.zipandunzipfiles.sub.helper.IabHelper
import com.velvario.zipandunzipfiles.sub.helper.IabResult
import com.velvario.zipandunzipfiles.sub.helper.Inventory
import com.velvario.zipandunzipfiles.sub.helper.Purchase
import com.velvario.zipandunzipfiles.util.AdUtil
import com.velvario.zipandunzipfiles.util.RemoteConfigs

class Subscription : Activity() {
    /**
     * The preferences and the single editor are shared by the inventory and purchase callbacks,
     * and each of those writes is committed with apply().
     */
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    /**
     * Created in initSub and nullable, so the buy methods and onActivityResult check it before
     * use.
     */
    internal var mBillingHelper: IabHelper? = null
    /**
     * Both params objects are built once in initViews and reused by checkMonth and checkYear to
     * move textYear between vertical centre and top of its row; they stay null until initViews
     * runs.
     */
    var paramsCenter: RelativeLayout.LayoutParams? = null
    var paramsTop: RelativeLayout.LayoutParams? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        sharedPreferences =
            getSharedPreferences("SDK_ZIP", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()

        AdUtil.initNotify(this)
        // Setup and the inventory query are asynchronous, so the activity has no content view
        // until the query callback runs.
        initSub()
    }

    private fun initSub() {
        mBillingHelper = IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY")
        try {
            mBillingHelper!!.startSetup(object : IabHelper.OnIabSetupFinishedListener {
                override fun onIabSetupFinished(result: IabResult) {
                    // If setup fails, the activity goes to MainActivity without writing is_ads, so
                    // any earlier stored value stays.
                    if (!result.isFailure) {
                        mBillingHelper!!.queryInventoryAsync(object :
                            IabHelper.QueryInventoryFinishedListener {
                            override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory) {
                                // Either product id counts as subscribed; both ids are read from
                                // remote config at the moment the callback runs.
                                if (inventory.hasPurchase(RemoteConfigs.getInstance().config.getString("free")) || inventory.hasPurchase(RemoteConfigs.getInstance().config.getString("paid"))) {
                                    editor.putInt("is_ads", 1)
                                    editor.apply()
                                    // finish() after startActivity removes this screen from the
                                    // back stack, so Back from MainActivity does not return here.
                                    startActivity(Intent(this@Subscription, MainActivity::class.java))
                                    finish()
                                } else {
                                    editor.putInt("is_ads", 0)
                                    editor.apply()
                                    // findViewById only finds views once this layout is set;
                                    // calling initViews or initClicks earlier would make the
                                    // non-null view calls throw.
                                    setContentView(R.layout.activity_subscription)
                                    initViews()
                                    initClicks()
                                }

                            }
                        })
                    } else {
                        finish()
                        startActivity(Intent(this@Subscription, MainActivity::class.java))
                    }
                }
            })

        } catch (e: IabHelper.IabAsyncInProgressException) {
            e.printStackTrace()
        }
    }

    /**
     * The async-in-progress exception is declared so the caller in initClicks handles it. An
     * IllegalStateException instead shows a retry toast and calls flagEndAsync so that the next
     * tap can launch again. Request code 1001 is the value the helper later receives in
     * onActivityResult.
     */
    @Throws(IabHelper.IabAsyncInProgressException::class)
    private fun buySubscriptionFree() {
        if (mBillingHelper != null) {
            try {
                mBillingHelper!!.launchSubscriptionPurchaseFlow(
                    this,
                    RemoteConfigs.getInstance().config.getString("free"),
                    1001,
                    object : IabHelper.OnIabPurchaseFinishedListener {
                        override fun onIabPurchaseFinished(result: IabResult, purchase: Purchase) {
                            if (!result.isFailure) {
                                // The purchased sku is compared with the "free" id read again
                                // here; a failed result or a different sku does nothing, and the
                                // screen stays open.
                                if (purchase.sku == RemoteConfigs.getInstance().config.getString("free")) {
                                    editor.putInt("is_ads", 1)
                                    editor.apply()
                                    startActivity(Intent(this@Subscription, MainActivity::class.java))
                                    finish()
                                    // finish() does not end this method, so the analytics event is
                                    // still logged after the activity is asked to close.
                                    val bundle = Bundle()
                                    bundle.putString("buyFreeMain", "clickFreeMain")
                                    firebaseAnalytics.logEvent("clickFreeMain", bundle)
                                }
                            }
                        }
                    })
            } catch (e: IllegalStateException) {
                Toast.makeText(this, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show()
                mBillingHelper!!.flagEndAsync()
            }
        }
    }

    /**
     * Same flow as buySubscriptionFree but for the "paid" id; its event is named "ClickPaidMain",
     * with a capital C.
     */
    @Throws(IabHelper.IabAsyncInProgressException::class)
    private fun buySubscriptionPaid() {
        if (mBillingHelper != null) {
            try {
                mBillingHelper!!.launchSubscriptionPurchaseFlow(this,
                    RemoteConfigs.getInstance().config.getString("paid"),
                    1001,
                    object : IabHelper.OnIabPurchaseFinishedListener {
                        override fun onIabPurchaseFinished(result: IabResult, purchase: Purchase) {
                            if (!result.isFailure) {
                                if (purchase.sku == RemoteConfigs.getInstance().config.getString("paid")) {
                                    editor.putInt("is_ads", 1)
                                    editor.apply()
                                    startActivity(Intent(this@Subscription, MainActivity::class.java))
                                    finish()
                                    val bundle = Bundle()
                                    bundle.putString("buyYearMain", "clickPaidMain")
                                    firebaseAnalytics.logEvent("ClickPaidMain", bundle)
                                }
                            }
                        }
                    })
            } catch (e: IllegalStateException) {
                Toast.makeText(this, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show()
                mBillingHelper!!.flagEndAsync()
            }
        }
    }

    internal fun initViews() {
        // Slides the arrow from 0 to 30 pixels along x in 300 ms, then back in another 300 ms
        // because of REVERSE, repeating without end.
        val anim: Animation = TranslateAnimation(0f, 30f, 0f, 0f)
        anim.setDuration(300)
        anim.setRepeatCount(Animation.INFINITE)
        anim.setRepeatMode(Animation.REVERSE)
        anim.setFillAfter(false)
        val imgRight = findViewById<AppCompatImageView>(R.id.imgRight)
        imgRight.startAnimation(anim)
        val htmlAsSpanned: Spanned
        // The flags overload of fromHtml exists from API 24 (N); older devices use the
        // single-argument form with the same markup.
        htmlAsSpanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(
                "<div><font color=\"blue\"><i>92.97%</i></font>" +
                        "<font> user choose 3-DAYS FREE TRIAL</font></div>", Html.FROM_HTML_MODE_COMPACT
            )
        } else {
            Html.fromHtml(
                "<div><font color=\"blue\"><i>92.97%</i></font>" +
                        "<font> user choose 3-DAYS FREE TRIAL</font></div>"
            )
        }
        val textVer = findViewById<TextView>(R.id.textVer)
        textVer.text = htmlAsSpanned
        paramsCenter = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        paramsCenter!!.addRule(RelativeLayout.CENTER_VERTICAL)

        paramsTop = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        paramsTop!!.addRule(RelativeLayout.ALIGN_PARENT_TOP)

        // Styles the year row as selected (subtitle shown, 20sp bold, pinned to top) and unchecks
        // radioMonth, but leaves radioYear and both row backgrounds as the layout declares them.
        val textSubYear = findViewById<TextView>(R.id.textSubYear)
        textSubYear.visibility = View.VISIBLE
        val textYear = findViewById<TextView>(R.id.textYear)
        textYear.textSize = 20f
        findViewById<TextView>(R.id.textYear).typeface = Typeface.DEFAULT_BOLD
        findViewById<TextView>(R.id.textYear).layoutParams = paramsTop
        findViewById<TextView>(R.id.textMonth).textSize = 18f
        findViewById<TextView>(R.id.textMonth).typeface = Typeface.DEFAULT
        val radioMonth = findViewById<RadioButton>(R.id.radioMonth)
        radioMonth.isChecked = false
        // Show the close button only after a delay
        Handler().postDelayed(object : Runnable {
            override fun run() {
                findViewById<ImageView>(R.id.imgCloses).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imgCloses).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View) {
                        val bundle = Bundle()
                        bundle.putString("closeMain", "clickCloseMain")
                        firebaseAnalytics.logEvent("ClickCloseMain", bundle)
                        startActivity(Intent(this@Subscription, DialogOne::class.java).putExtra("show", 1))
                    }
                })
            }
        }, 10000)
    }

    /**
     * Each radio and its surrounding row call the same check method, so tapping anywhere on a row
     * selects it.
     */
    internal fun initClicks() {
        findViewById<RadioButton>(R.id.radioYear).setOnClickListener {
            checkYear()
        }
        findViewById<RadioButton>(R.id.radioMonth).setOnClickListener {
            checkMonth()
        }
        findViewById<RelativeLayout>(R.id.rlMonth).setOnClickListener {
            checkMonth()
        }
        findViewById<RelativeLayout>(R.id.rlYear).setOnClickListener {
            checkYear()
        }
        // The checked month radio buys the "paid" product and the checked year radio buys the
        // "free" one. Because checkMonth and checkYear uncheck the other radio, at most one flow
        // starts; if neither is checked, the tap does nothing.
        findViewById<TextView>(R.id.btnSub).setOnClickListener {
            if (findViewById<RadioButton>(R.id.radioMonth).isChecked) {
                try {
                    buySubscriptionPaid()
                } catch (e: IabHelper.IabAsyncInProgressException) {
                    e.printStackTrace()
                }
            }
            if (findViewById<RadioButton>(R.id.radioYear).isChecked) {
                try {
                    buySubscriptionFree()
                } catch (e: IabHelper.IabAsyncInProgressException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Mirror of checkYear: swaps backgrounds, moves textYear to the shared centre params, swaps
     * the 20sp bold and 18sp regular styles, and moves the check to radioMonth.
     */
    private fun checkMonth() {
        findViewById<RelativeLayout>(R.id.rlMonth).background =
            ContextCompat.getDrawable(this, R.drawable.background_choose_sub)
        findViewById<RelativeLayout>(R.id.rlYear).background =
            ContextCompat.getDrawable(this, R.drawable.bg_white_corner)
        findViewById<TextView>(R.id.textSubYear).visibility = View.GONE
        findViewById<TextView>(R.id.textYear).layoutParams = paramsCenter
        findViewById<TextView>(R.id.textMonth).textSize = 20f
        findViewById<TextView>(R.id.textMonth).typeface = Typeface.DEFAULT_BOLD
        findViewById<TextView>(R.id.textYear).textSize = 18f
        findViewById<TextView>(R.id.textYear).typeface = Typeface.DEFAULT
        findViewById<RadioButton>(R.id.radioYear).isChecked = false
        findViewById<RadioButton>(R.id.radioMonth).isChecked = true
    }

    private fun checkYear() {
        findViewById<RelativeLayout>(R.id.rlYear).background =
            ContextCompat.getDrawable(this, R.drawable.background_choose_sub)
        findViewById<RelativeLayout>(R.id.rlMonth).background =
            ContextCompat.getDrawable(this, R.drawable.bg_white_corner)
        findViewById<TextView>(R.id.textSubYear).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textYear).textSize = 20f
        findViewById<TextView>(R.id.textYear).typeface = Typeface.DEFAULT_BOLD
        findViewById<TextView>(R.id.textYear).layoutParams = paramsTop

        findViewById<TextView>(R.id.textMonth).textSize = 18f
        findViewById<TextView>(R.id.textMonth).typeface = Typeface.DEFAULT
        findViewById<RadioButton>(R.id.radioMonth).isChecked = false
        findViewById<RadioButton>(R.id.radioYear).isChecked = true
    }

    /**
     * Results are offered to the billing helper first, and super only sees the ones it does not
     * handle. With no helper, the method returns without calling super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        if (mBillingHelper == null) return
        if (!mBillingHelper!!.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * super.onBackPressed() already finishes this activity; MainActivity is then started so that
     * Back always lands there.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
