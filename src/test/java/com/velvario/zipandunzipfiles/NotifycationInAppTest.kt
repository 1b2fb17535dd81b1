/*
 * Checks the daily trial reminder end to end. Launching the paywall must leave channel "111" and
 * one scheduled alarm aimed at NotifycationInApp. Firing that alarm posts notification 111, unless
 * a purchase was completed first.
 */
package com.velvario.zipandunzipfiles

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifycationInAppTest {

    /**
     * Fires the single alarm and returns the notification service; with subscribe true, a purchase
     * is first completed through request code 1001.
     */
    private fun fireReminder(subscribe: Boolean): NotificationManager {
        val paywall = Robolectric.buildActivity(Subscription::class.java).setup().get()
        idle()
        if (subscribe) {
            paywall.findViewById<TextView>(R.id.btnSub).performClick()
            shadowOf(paywall).callOnActivityResult(1001, Activity.RESULT_OK, Intent())
        }
        val notifications = app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(notifications.getNotificationChannel("111"))
        val alarms = shadowOf(app().getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // single() throws if the launch scheduled no alarm or more than one.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(NotifycationInApp::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        alarms.fireAlarm(alarm)
        // Idling runs the receiver's work queued on the main looper before the caller looks.
        idle()
        return notifications
    }

    @Test
    fun reminderPostsTheTrialNotificationThatOpensThePaywall() {
        val notification = shadowOf(fireReminder(false)).getNotification(111)
        assertEquals("Free 3 days trial", shadowOf(notification).contentTitle)
        assertEquals(Subscription::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun reminderPostsNothingWhenSubscribed() {
        assertNull(shadowOf(fireReminder(true)).getNotification(111))
        // The same purchase stored is_ads = 1.
        assertEquals(1, isAds())
    }
}
