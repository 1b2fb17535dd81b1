/*
 * Drives the two upsell dialog activities under Robolectric. Each test builds one with an int
 * "show" extra through open(), clicks its views and checks three things: whether it finishes,
 * which activity it is found to start and what isAds() reports. A purchase completes when request
 * code 1001 with RESULT_OK reaches the billing helper, either through the activity's result path
 * or straight into its mBillingHelper. The bought product stays owned in the helper's shared
 * preferences for the rest of the test, so a dialog opened afterwards finishes at once.
 */
package com.velvario.zipandunzipfiles.dialog

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velvario.zipandunzipfiles.MainActivity
import com.velvario.zipandunzipfiles.R
import com.velvario.zipandunzipfiles.idle
import com.velvario.zipandunzipfiles.isAds
import com.velvario.zipandunzipfiles.startedClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class UpsellTest {

    /**
     * setup() takes the activity through create, start and resume, and idle() is called before
     * returning, ahead of any click or check in the tests.
     */
    private fun <T : Activity> open(type: Class<T>, show: Int): ActivityController<T> {
        val controller = Robolectric.buildActivity(type, Intent().putExtra("show", show)).setup()
        idle()
        return controller
    }

    @Test
    fun dialogOneWithShowOneBuysTheTrialOrClosesToMain() {
        val activity = open(DialogOne::class.java, 1).get()
        val close = activity.findViewById<ImageView>(R.id.imgCloseSub)
        assertEquals(View.VISIBLE, close.visibility)
        // Back does not close the offer while it is showing.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        activity.findViewById<AppCompatImageView>(R.id.imgRight).performClick()
        // The helper answers only when 1001 matches the request code the purchase flow was
        // launched with, and RESULT_OK marks the product owned.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, Intent())
        assertEquals(1, isAds())
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, startedClass(activity))

        val again = open(DialogOne::class.java, 0).get() // owned now: it closes at once
        assertTrue(again.isFinishing)
    }

    @Test
    fun dialogOneCloseIconLeavesToMain() {
        val activity = open(DialogOne::class.java, 1).get()
        activity.findViewById<ImageView>(R.id.imgCloseSub).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, startedClass(activity))
        assertEquals(0, isAds())
    }

    @Test
    fun dialogOneWithShowZeroHidesCloseAndLeavesToDialogTwo() {
        val controller = open(DialogOne::class.java, 0)
        val activity = controller.get()
        assertEquals(View.GONE, activity.findViewById<ImageView>(R.id.imgCloseSub).visibility)
        activity.findViewById<TextView>(R.id.btnFree).performClick()
        assertTrue(activity.isFinishing)
        // The click has already finished the activity, so the purchase is answered straight
        // through its helper rather than through the activity's result path.
        activity.mBillingHelper!!.handleActivityResult(1001, Activity.RESULT_OK, Intent())
        assertEquals(1, isAds())
        // The started activity is checked only after pause(), once the purchase answer has been
        // handled.
        controller.pause()
        assertEquals(DialogTwo::class.java.name, startedClass(activity))
    }

    @Test
    fun dialogTwoOkBuysTheTrialAndAnOwnedTrialClosesIt() {
        val activity = open(DialogTwo::class.java, 0).get()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.findViewById<TextView>(R.id.txtOk).performClick()
        assertTrue(activity.isFinishing)
        activity.mBillingHelper!!.handleActivityResult(1001, Activity.RESULT_OK, Intent())
        assertEquals(1, isAds())

        val again = open(DialogTwo::class.java, 1).get() // owned now: it closes at once
        assertTrue(again.isFinishing)
    }

    @Test
    fun dialogTwoCancelCloses() {
        val activity = open(DialogTwo::class.java, 0).get()
        activity.findViewById<TextView>(R.id.txtCancel).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(0, isAds())
    }

    /**
     * Native graphics mode measures text, so lineCount reflects real wrapping on a 360dp-wide
     * portrait screen.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun upsellWordsFitOnOneLineAtAPhoneWidth() {
        assertEquals(1, open(DialogOne::class.java, 1).get().findViewById<TextView>(R.id.btnFree).lineCount)
        assertEquals(1, open(DialogTwo::class.java, 0).get().findViewById<TextView>(R.id.txtCancel).lineCount)
    }
}
