/*
 * A broadcast receiver that refreshes the ad-removal flag from billing and offers a subscription
 * by notification while ads are still on. onReceive opens the "SDK_ZIP" preferences, starts
 * initSub, then reads "is_ads". The billing result comes back through listeners, so the check uses
 * whatever value is stored when it runs. Writes from the listeners affect later reads here and in
 * MainActivity.
 */
package com.velvario.zipandunzipfiles

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat

import com.velvario.zipandunzipfiles.sub.helper.IabHelper
import com.velvario.zipandunzipfiles.sub.helper.IabResult
import com.velvario.zipandunzipfiles.sub.helper.Inventory
import com.velvario.zipandunzipfiles.util.RemoteConfigs

class NotifycationInApp : BroadcastReceiver() {

    /**
     * These fields are reassigned on every broadcast; the billing listeners reach the editor and
     * helper through them.
     */
    internal var sharedPreferences: SharedPreferences? = null
    internal var editor: SharedPreferences.Editor? = null
    internal var mBillingHelper: IabHelper? = null
    override fun onReceive(context: Context, intent: Intent) {
        sharedPreferences = context.getSharedPreferences("SDK_ZIP", Context.MODE_PRIVATE)
        editor = sharedPreferences!!.edit()
        initSub(context)
        if (sharedPreferences!!.getInt("is_ads", 0) != 1) {

            val myIntent = Intent(context, Subscription::class.java)
            // A receiver context has no task of its own, so the activity must start in a new task.
            myIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val pi = PendingIntent.getActivity(context, 0, myIntent, 0)
            val mBuilder = NotificationCompat.Builder(context, "111")
                    .setSmallIcon(R.mipmap.logo)
                    .setContentTitle("Free 3 days trial")
                    .setContentText("Remove ads and unzip file now!")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(longArrayOf(1000, 1000))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
            // The fixed id 111 makes each repeat replace the earlier notification instead of
            // adding another.
            NotificationManagerCompat.from(context).notify(111, mBuilder.build())
        }
    }
    private fun initSub(context: Context) {
        mBillingHelper = IabHelper(context, "YOUR_BASE64_PUBLIC_KEY")
        try {
            mBillingHelper!!.startSetup(object : IabHelper.OnIabSetupFinishedListener {
                override fun onIabSetupFinished(result: IabResult) {
                    // If setup fails, the stored flag is left as it was.
                    if (!result.isFailure) {
                        mBillingHelper!!.queryInventoryAsync(object : IabHelper.QueryInventoryFinishedListener {
                            override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory) {
                                // Owning either product named by the remote-config keys "free" or
                                // "paid" turns ads off. Otherwise the flag is reset to 0, so ads
                                // return when neither purchase is found.
                                if (inventory.hasPurchase(RemoteConfigs.getInstance().config.getString("free")) || inventory.hasPurchase(RemoteConfigs.getInstance().config.getString("paid"))) {
                                    editor!!.putInt("is_ads", 1)
                                    editor!!.apply()
                                } else {
                                    editor!!.putInt("is_ads", 0)
                                    editor!!.apply()
                                }
                            }
                        })
                    }
                }
            })
        } catch (e: IabHelper.IabAsyncInProgressException) {
            // If another billing operation is already running, the flag is not refreshed this
            // time.
            e.printStackTrace()
        }

    }

}
