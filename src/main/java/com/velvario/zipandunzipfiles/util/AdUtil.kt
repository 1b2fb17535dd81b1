package com.velvario.zipandunzipfiles.util

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.ViewGroup
import com.google.android.gms.ads.AdView
import com.velvario.zipandunzipfiles.NotifycationInApp

object AdUtil {

    /**
     * Puts a new ad view for adUnitId into container, asks it to load and returns it, so that the
     * caller can destroy it.
     */
    fun loadNativeAds120(context: Context, container: ViewGroup, adUnitId: String): AdView {
        val adView = AdView(context)
        adView.setAdUnitId(adUnitId)
        container.removeAllViews()
        container.addView(adView)
        adView.loadAd()
        return adView
    }

    /**
     * Schedules the daily trial reminder: NotifycationInApp receives the alarm's broadcast and
     * posts to the channel "111".
     */
    fun initNotify(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("111", "Free trial", NotificationManager.IMPORTANCE_HIGH)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        val pi = PendingIntent.getBroadcast(context, 111, Intent(context, NotifycationInApp::class.java), 0)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pi)
    }
}
