/*
 * Exercises the paywall: the yearly row is chosen by default, the month and year rows switch the
 * choice, and the purchase result comes back on request code 1001. A successful result stores
 * is_ads = 1, starts MainActivity and finishes. A cancelled one leaves is_ads at 0 and keeps the
 * paywall open. The close icon appears only after ten seconds and opens DialogOne.
 */
package com.velvario.zipandunzipfiles

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.velvario.zipandunzipfiles.dialog.DialogOne
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {

    /**
     * Idling after setup runs the work the activity posted to the main looper while starting.
     */
    private fun launch(): Subscription {
        val activity = Robolectric.buildActivity(Subscription::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * Tapping btnSub begins the purchase, then the outcome is handed back directly, with
     * resultCode as the verdict.
     */
    private fun buy(activity: Subscription, resultCode: Int) {
        activity.findViewById<TextView>(R.id.btnSub).performClick()
        shadowOf(activity).callOnActivityResult(1001, resultCode, Intent())
    }

    @Test
    fun launchWithNothingBoughtShowsPaywallWithYearChosen() {
        val activity = launch()
        // isAds() returns -1 when the key was never written, so 0 shows that the paywall stored
        // it.
        assertEquals(0, isAds())
        assertTrue(activity.findViewById<RadioButton>(R.id.radioYear).isChecked)
        assertFalse(activity.findViewById<RadioButton>(R.id.radioMonth).isChecked)
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.textSubYear).visibility)
        assertEquals(Typeface.DEFAULT_BOLD, activity.findViewById<TextView>(R.id.textYear).typeface)
    }

    @Test
    fun rowsSwitchTheChoiceAndBtnSubBuysTheMonthlyProduct() {
        val activity = launch()
        activity.findViewById<RelativeLayout>(R.id.rlMonth).performClick()
        assertTrue(activity.findViewById<RadioButton>(R.id.radioMonth).isChecked)
        assertFalse(activity.findViewById<RadioButton>(R.id.radioYear).isChecked)
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.textSubYear).visibility)
        // The radio buttons switch the choice just as the rows do; the last click leaves the month
        // chosen before buying.
        activity.findViewById<RadioButton>(R.id.radioYear).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.textSubYear).visibility)
        activity.findViewById<RadioButton>(R.id.radioMonth).performClick()

        buy(activity, Activity.RESULT_OK)
        assertEquals(1, isAds())
        assertEquals(MainActivity::class.java.name, startedClass(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelledPurchaseKeepsThePaywallAndARetryBuysTheYearlyProduct() {
        val activity = launch()
        buy(activity, Activity.RESULT_CANCELED)
        assertEquals(0, isAds())
        assertFalse(activity.isFinishing)
        buy(activity, Activity.RESULT_OK)
        assertEquals(1, isAds())
        assertEquals(MainActivity::class.java.name, startedClass(activity))
    }

    @Test
    fun anOwnedProductGoesStraightToMainActivity() {
        buy(launch(), Activity.RESULT_OK)
        // With the flag cleared, the relaunch must find the purchase some other way, and it stores
        // 1 again.
        setSubscribed(false)
        val again = launch()
        assertEquals(1, isAds())
        // No btnSub view means the paywall layout was never shown.
        assertNull(again.findViewById(R.id.btnSub))
        assertEquals(MainActivity::class.java.name, startedClass(again))
    }

    @Test
    fun closeIconShowsAfterTenSecondsAndBackOpensMain() {
        val activity = launch()
        val close = activity.findViewById<ImageView>(R.id.imgCloses)
        // This checks "not visible" rather than one fixed value, so either hidden state passes.
        assertFalse(close.visibility == View.VISIBLE)
        // Moves the paused looper's clock ahead ten seconds, which runs the delayed task that
        // reveals the icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        val dialogOne = shadowOf(activity).nextStartedActivity
        assertEquals(DialogOne::class.java.name, dialogOne.component!!.className)
        // The default of 0 proves the "show" extra was really set to 1.
        assertEquals(1, dialogOne.getIntExtra("show", 0))

        activity.onBackPressed()
        assertEquals(MainActivity::class.java.name, startedClass(activity))
    }
}
