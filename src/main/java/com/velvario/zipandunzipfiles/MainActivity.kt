/*
 * Shows how full the device storage is as the app's start screen, after it has the
 * write-external-storage permission on Android 6.0 and later. Both onCreate and the permission
 * callback lead to initView. initView picks a layout by whether external storage is present, fills
 * progress bars and labels with the used share and sizes, and makes two views open
 * BrowserActivity. fanNative then uses the "is_ads" flag in the "SDK_ZIP" preferences to choose
 * between showing a subscription entry with a native ad and hiding that entry. The loaded AdView
 * is kept so onDestroy can release it.
 */
package com.velvario.zipandunzipfiles

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdView
import com.velvario.zipandunzipfiles.browser.BrowserActivity
import com.velvario.zipandunzipfiles.util.AdUtil
import com.velvario.zipandunzipfiles.util.FileUtil
import com.velvario.zipandunzipfiles.util.StorageUtil

class MainActivity : AppCompatActivity() {
    /**
     * Set only when fanNative loads an ad, so it stays null while ads are off; hence the safe call
     * in onDestroy.
     */
    var adView:AdView?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Below API 23 the permission is granted at install, so the screen is built at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the grant, the user is asked first and initView waits for the permission
            // callback.
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), 1010)
            } else {
                initView()
            }
        } else {
            initView()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the code 1010 sent from onCreate is handled; other request codes are ignored.
        if (requestCode != 1010) {
            return
        }
        // An empty result array, as from an interrupted request, counts as a denial and closes the
        // activity.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initView()
        } else {
            Toast.makeText(this, "You need agree to continue!", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun initView() {
        val totalExternal: Long
        val availableExternal: Long
        val internalStorageSize: Long
        val progressExternal: Int
        val usedMemorySizeInternal: Long
        val availableInternal: Long
        val totalInternal: Long
        val progressInternal: Int
        // Only storage_second is expected to hold the external widgets, so they are looked up only
        // in this branch.
        if (StorageUtil.externalMemoryAvailable()) {
            setContentView(R.layout.storage_second)
            totalExternal = StorageUtil.getTotalExternalMemorySize()
            availableExternal = StorageUtil.getAvailableExternalMemorySize()
            internalStorageSize = totalExternal - availableExternal
            // Example: 64 GB total with 16 GB free gives 100 - 25 = 75. toInt truncates, so 75.9
            // shows as 75.
            progressExternal = (100.0f - ((availableExternal.toFloat() / totalExternal.toFloat()) * 100.0f)).toInt()
            val progressBarExternal = findViewById<ProgressBar>(R.id.progressExternal)
            progressBarExternal.progress = progressExternal

            (String.format("%d%%", progressBarExternal.progress)).also { findViewById<TextView>(R.id.tvExternalPercent).text = it }
            // storage_status gets the used size first and the total second.
            findViewById<TextView>(R.id.tvExternalStatus).text = getString(R.string.storage_status, FileUtil.humanReadableByteCount(internalStorageSize, true), FileUtil.humanReadableByteCount(totalExternal, true))
        } else {
            setContentView(R.layout.storage)
        }

        // Internal figures are filled in under both layouts, so each layout must contain the
        // internal views, storageLayout, btnBrowse, adsContainer and flSub.
        totalInternal = StorageUtil.getTotalInternalMemorySize()
        availableInternal = StorageUtil.getAvailableInternalMemorySize()
        usedMemorySizeInternal = totalInternal - availableInternal
        progressInternal = (100.0f - ((availableInternal.toFloat() / totalInternal.toFloat()) * 100.0f)).toInt()
        findViewById<ProgressBar>(R.id.progressInternal).progress = progressInternal

        (String.format("%d%%", progressInternal)).also { findViewById<TextView>(R.id.tvInternalPercent).text = it }
        findViewById<TextView>(R.id.tvInternalStatus).text = getString(R.string.storage_status, FileUtil.humanReadableByteCount(usedMemorySizeInternal, true), FileUtil.humanReadableByteCount(totalInternal, true))

        // The storage card and the button open the same browser screen.
        findViewById<View>(R.id.storageLayout).setOnClickListener {
            startActivity(Intent(this@MainActivity, BrowserActivity::class.java))
        }
        findViewById<Button>(R.id.btnBrowse).setOnClickListener {
            startActivity(Intent(this@MainActivity, BrowserActivity::class.java))
        }
        val animation1 = AlphaAnimation(1.0f, 0.3f)
        animation1.duration = 1000
        animation1.interpolator = LinearInterpolator()
        animation1.repeatCount = Animation.INFINITE
        animation1.repeatMode = Animation.REVERSE

        // Runs last, once setContentView has created the ad container.
        fanNative(this)
    }

    private fun fanNative(context: Context) {
        // The !! throws if the current layout lacks adsContainer.
        val ll_ads = findViewById<ViewGroup>(R.id.adsContainer)!!
        ll_ads.visibility = View.VISIBLE
        // A missing key reads as 0, so ads stay on until "is_ads" is exactly 1. NotifycationInApp
        // writes this flag.
        if (context.getSharedPreferences("SDK_ZIP", Context.MODE_PRIVATE).getInt("is_ads", 0) != 1) {
            findViewById<FrameLayout>(R.id.flSub).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.flSub).setOnClickListener{
                startActivity(Intent(this@MainActivity, Subscription::class.java).putExtra("show",1))
            }
            adView  = AdUtil.loadNativeAds120(context, ll_ads, "YOUR_AD_UNIT_ID")
        } else
            findViewById<FrameLayout>(R.id.flSub).visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the native ad when the activity goes away.
        adView?.destroy()
    }
}
