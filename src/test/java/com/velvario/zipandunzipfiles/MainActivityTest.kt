/*
 * Drives MainActivity through its Robolectric lifecycle and checks three things: refusing the
 * storage permission closes it, the storage cards show used space from registered StatFs figures,
 * and the "is_ads" flag written by setSubscribed decides whether an ad and the paywall entry
 * appear. Started activities are read back with startedClass, which pops the newest start each
 * time.
 */
package com.velvario.zipandunzipfiles

import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.velvario.zipandunzipfiles.browser.BrowserActivity
import com.velvario.zipandunzipfiles.util.FileUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun refusingThePermissionToastsAndCloses() {
        // No permission is granted, so running setup() through onResume leaves a request to
        // answer.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0])
        // A denial fed back under the same request code is what brings the toast and the finish.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("You need agree to continue!", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showsUsedShareOfInternalAndExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The arguments are total, free and available blocks: internal used is 1000 − 320 = 680
        // blocks, which is 68% of 1000.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 320, 320)
        // External used is 2000 − 1500 = 500 blocks, which is 25% of 2000.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 1500, 1500)
        val activity = openMain()
        // The status text gives block counts times ShadowStatFs.BLOCK_SIZE, so the expected
        // strings are built from the same blocks through the same formatter.
        val block = ShadowStatFs.BLOCK_SIZE.toLong()
        assertEquals(68, activity.findViewById<ProgressBar>(R.id.progressInternal).progress)
        assertEquals("68%", activity.findViewById<TextView>(R.id.tvInternalPercent).text.toString())
        assertEquals(activity.getString(R.string.storage_status, FileUtil.humanReadableByteCount(680 * block, true), FileUtil.humanReadableByteCount(1000 * block, true)),
            activity.findViewById<TextView>(R.id.tvInternalStatus).text.toString())
        assertEquals(25, activity.findViewById<ProgressBar>(R.id.progressExternal).progress)
        assertEquals("25%", activity.findViewById<TextView>(R.id.tvExternalPercent).text.toString())
        assertEquals(activity.getString(R.string.storage_status, FileUtil.humanReadableByteCount(500 * block, true), FileUtil.humanReadableByteCount(2000 * block, true)),
            activity.findViewById<TextView>(R.id.tvExternalStatus).text.toString())
    }

    @Test
    fun notSubscribedShowsAdAndPaywallEntryAndBrowseOpensBrowser() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // The grant comes after buildActivity but before setup(), so the activity already has it
        // when it starts and asks for nothing.
        shadowOf(app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
        val activity = controller.setup().get()
        // The cast fails unless the container's first child is an AdView; the reference is kept to
        // check its teardown.
        val ad = activity.findViewById<FrameLayout>(R.id.adsContainer).getChildAt(0) as AdView
        activity.findViewById<FrameLayout>(R.id.flSub).performClick()
        assertEquals(Subscription::class.java.name, startedClass(activity))
        activity.findViewById<View>(R.id.storageLayout).performClick()
        assertEquals(BrowserActivity::class.java.name, startedClass(activity))
        activity.findViewById<Button>(R.id.btnBrowse).performClick()
        assertEquals(BrowserActivity::class.java.name, startedClass(activity))
        // Destroying the activity must also destroy the ad it placed.
        controller.pause().stop().destroy()
        assertTrue(ad.isDestroyed)
    }

    @Test
    fun subscribedHidesPaywallEntryAndLoadsNoAd() {
        // The flag is written before the activity is built, so its first read already sees 1.
        setSubscribed(true)
        val activity = openMain()
        assertEquals(View.GONE, activity.findViewById<FrameLayout>(R.id.flSub).visibility)
        // No child at all means no ad view was added, not merely one that failed to load.
        assertEquals(0, activity.findViewById<FrameLayout>(R.id.adsContainer).childCount)
    }
}
