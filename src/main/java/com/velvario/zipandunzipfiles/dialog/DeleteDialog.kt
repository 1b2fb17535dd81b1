/*
 * Asks the user to confirm deletion of the selected files, then deletes them on a background
 * thread. The confirm button builds a DeleteFilesTask around a DeleteCompleteListener, locks
 * itself and runs the task on every file. The task returns one Boolean. On success the dialog
 * toasts, dismisses and hands the same list to DeletedCallback; on failure it toasts and
 * dismisses. Cancel shares mTask, and onStop shares nativeAds.
 */
package com.velvario.zipandunzipfiles.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.ads.AdView
import com.velvario.zipandunzipfiles.R
import com.velvario.zipandunzipfiles.browser.FileAdapter
import com.velvario.zipandunzipfiles.util.AdUtil
import java.io.File

class DeleteDialog(context: Context, private val files: ArrayList<FileAdapter.SelectableFile>, private val listener: DeletedCallback?) : Base(context) {
    private var mTask: DeleteFilesTask? = null
    var nativeAds: AdView? = null

    override fun initLayout() {
        setContentView(R.layout.dialog_delete)
        // Sets the same window style that Base.onCreate applies again once initLayout returns.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        val tvFileCount = findViewById<TextView>(R.id.tvFileCount)
        tvFileCount.text = files.size.toString()

        // Example: files a.txt and pics give "a.txt, pics" and a count of 2 in the message.
        val listNames = files.joinToString(", ") { it.name }
        val msg = context.getString(R.string.delete_files_confirm, files.size, listNames)
        findViewById<TextView>(R.id.tvConfirmMsg).text = msg

        findViewById<Button>(R.id.btnCancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Null before confirmation; once the task has started, cancel(true) keeps
                // onPostExecute from reporting.
                mTask?.cancel(true)
                dismiss()
            }
        })

        findViewById<Button>(R.id.btnExtract).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mTask = DeleteFilesTask(object : DeleteCompleteListener {
                    override fun onSuccess() {
                        Toast.makeText(context, context.getString(R.string.delete_success, files.size), Toast.LENGTH_SHORT).show()
                        dismiss()
                        listener?.onFilesDeleted(files)
                    }

                    override fun onFail() {
                        Toast.makeText(context, context.getString(R.string.delete_fail), Toast.LENGTH_SHORT).show()
                        dismiss()
                    }
                })
                findViewById<Button>(R.id.btnExtract).isEnabled = false
                findViewById<Button>(R.id.btnExtract).text = context.getString(R.string.please_wait)
                mTask!!.execute(*files.toTypedArray())
            }
        })

        val preferences = context.getSharedPreferences("SDK_ZIP", Context.MODE_PRIVATE)
        val isAds = preferences.getInt("is_ads", 0);
        if (isAds != 1) {
            val adsView = findViewById<FrameLayout>(R.id.adsView)
            nativeAds = AdUtil.loadNativeAds120(context, adsView, "YOUR_AD_UNIT_ID")
        }
    }

    interface DeleteCompleteListener {
        fun onSuccess()
        fun onFail()
    }

    /**
     * A nested class tied to the dialog only through callback; one Boolean covers the whole list.
     */
    class DeleteFilesTask(private val callback: DeleteCompleteListener) : AsyncTask<File, Void, Boolean>() {
        override fun doInBackground(vararg params: File): Boolean {
            try {
                // Stops at the first failure with false; files already removed stay removed.
                for (file in params) {
                    if (file.isFile) {
                        if (!file.delete()) {
                            return false
                        }
                    } else {
                        // Anything that is not a regular file, including a path that no longer
                        // exists, goes to deleteDir.
                        if (!deleteDir(file)) {
                            return false
                        }
                    }
                }
            } catch (t: Throwable) {
                // Any error, such as a null listFiles result inside deleteDir, becomes false
                // instead of crashing the worker.
                t.printStackTrace()
                return false
            }
            return true
        }


        override fun onPostExecute(result: Boolean) {
            if (result) {
                callback.onSuccess()
            } else {
                callback.onFail()
            }
        }

        /**
         * Depth-first: children go before their directory, because a non-empty directory cannot be
         * deleted. Example: pics holding x.jpg removes x.jpg, then pics.
         */
        private fun deleteDir(dir: File): Boolean {
            if (dir.exists()) {
                // listFiles gives null when the path cannot be listed; the !! then throws, and
                // doInBackground catches it.
                val children: Array<File> = dir.listFiles()!!
                for (file in children) {
                    if (file.isDirectory) {
                        if (!deleteDir(file)) {
                            return false
                        }
                    } else {
                        if (!file.delete()) {
                            return false
                        }
                    }
                }
            }
            // For a path that does not exist, this delete returns false, so the whole task fails.
            return dir.delete()
        }
    }

    /**
     * Frees the ad view on stop; nativeAds stays null when is_ads is 1.
     */
    override fun onStop() {
        super.onStop()
        nativeAds?.destroy()
    }
}
