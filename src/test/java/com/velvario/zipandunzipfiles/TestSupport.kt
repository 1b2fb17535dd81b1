/*
 * Shared helpers for the Robolectric tests. They drain the main looper, read and write the
 * "is_ads" int in the "SDK_ZIP" preferences, and pop started activities. They also open
 * MainActivity and the browser with the storage permission, and force the file list to lay out so
 * its rows can be read.
 */
package com.velvario.zipandunzipfiles

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.Button
import com.velvario.zipandunzipfiles.browser.BrowserActivity
import com.velvario.zipandunzipfiles.browser.FileHolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.Executor
import org.robolectric.shadows.ShadowPausedAsyncTask

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun app(): Application = RuntimeEnvironment.getApplication()

/**
 * commit() writes synchronously, so the value is in place before the next activity is built.
 */
fun setSubscribed(subscribed: Boolean) =
    app().getSharedPreferences("SDK_ZIP", Context.MODE_PRIVATE).edit().putInt("is_ads", if (subscribed) 1 else 0).commit()

/**
 * Gives -1 when the key was never written.
 */
fun isAds(): Int = app().getSharedPreferences("SDK_ZIP", Context.MODE_PRIVATE).getInt("is_ads", -1)

/**
 * Pops the most recently started intent, or returns null when none is left; a second call sees the
 * start before it.
 */
fun startedClass(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

/** The storage overview with the permission granted, as the user reaches it after the paywall. */
fun openMain(): MainActivity {
    shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The browser as MainActivity's btnBrowse opens it; background tasks run at once. */
fun openBrowser(): BrowserActivity {
    // Runs AsyncTask background work on the calling thread, so the folder listing finishes within
    // setup and idle().
    ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
    val main = openMain()
    main.findViewById<Button>(R.id.btnBrowse).performClick()
    val intent = shadowOf(main).nextStartedActivity
    val browser = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().visible().get()
    idle()
    return browser
}

fun rows(browser: BrowserActivity): RecyclerView {
    val list = browser.findViewById<RecyclerView>(R.id.fileList)
    // Measuring and laying out at 480×4000 binds the rows, since findViewHolderForAdapterPosition
    // returns null for any row that is not bound.
    list.measure(0, 0)
    list.layout(0, 0, 480, 4000)
    return list
}

fun row(browser: BrowserActivity, position: Int): FileHolder =
    rows(browser).findViewHolderForAdapterPosition(position) as FileHolder

fun rowNames(browser: BrowserActivity): List<String> {
    val list = rows(browser)
    // itemCount includes the Back row at position 0.
    return (0 until list.adapter!!.itemCount).map {
        (list.findViewHolderForAdapterPosition(it) as FileHolder).itemView
            .findViewById<android.widget.TextView>(R.id.tvFileNo).text.toString()
    }
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()
