/*
 * Dialog that extracts the selected archives into one new folder beside the first file. The name
 * field is pre-filled with a name from FileUtil, and Extract is enabled only while the name is
 * non-empty. Pressing Extract either stops on an existing folder or runs ExtractTask off the main
 * thread with the inputs locked. The task reports through ExtractCompleteListener. On success the
 * dialog may open DialogOne when "is_ads" is not 1, then notifies CreatedCallback. A native ad is
 * loaded under the same "is_ads" condition and destroyed in onStop.
 */
package com.velvario.zipandunzipfiles.dialog

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdView
import com.velvario.zipandunzipfiles.R
import com.velvario.zipandunzipfiles.browser.FileAdapter
import com.velvario.zipandunzipfiles.util.AdUtil
import com.velvario.zipandunzipfiles.util.FileUtil

import java.io.File

import kotlin.io.nameWithoutExtension

import org.rauschig.jarchivelib.ArchiverFactory

class ExtractDialog(context: Context, private val files: ArrayList<FileAdapter.SelectableFile>, private val listener: CreatedCallback?) : Base(context) {
    /**
     * Set only once Extract starts, so Cancel before that just dismisses.
     */
    private var task: ExtractTask? = null
    override fun initLayout() {

        setContentView(R.layout.dialog_extract)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Clearing the dim flag keeps the content behind visible, alongside the transparent
        // background.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        val tvFileCount = findViewById<TextView>(R.id.tvFileCount)
        tvFileCount.text = files.size.toString()

        findViewById<EditText>(R.id.txtFileName).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The watcher is attached before setText, so the suggested name at the next step
                // already enables the button.
                findViewById<Button>(R.id.btnExtract).isEnabled = s != null && s.toString() != ""
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // Uses files[0], so the list must be non-empty; an empty list throws here.
        findViewById<EditText>(R.id.txtFileName).setText(FileUtil.getNewFileName(files[0].parentFile, files[0].nameWithoutExtension, ""))
        findViewById<EditText>(R.id.txtFileName).selectAll()



        findViewById<Button>(R.id.btnCancel).setOnClickListener {
            if (task != null) {
                // cancel(true) may interrupt the background extraction; AsyncTask then skips
                // onPostExecute, so neither listener method runs.
                task!!.cancel(true)
            }
            dismiss()
        }

        findViewById<Button>(R.id.btnExtract).setOnClickListener {
            val path = files[0].parent
            val fileName = findViewById<EditText>(R.id.txtFileName).text.toString()
            // For example, parent "/sdcard/Download" and name "photos" give
            // "/sdcard/Download/photos".
            val newFilePath = path + "/" + fileName
            val file = File(newFilePath)
            if (file.exists()) {
                Toast.makeText(context, context.getString(R.string.folder_exists_msg, file.name), Toast.LENGTH_SHORT).show()
                dismiss()
            } else {
                task = ExtractTask(findViewById<EditText>(R.id.txtFileName).text.toString(), object : ExtractCompleteListener {
                    override fun onSuccess(result: File) {
                        Toast.makeText(context, context.getString(R.string.extract_success, result.path), Toast.LENGTH_SHORT).show()
                        dismiss()

                        // Reads the same flag DialogTwo writes; a missing value counts as 0, so
                        // DialogOne is shown.
                        if (context.getSharedPreferences("SDK_ZIP", Context.MODE_PRIVATE).getInt("is_ads", 0) != 1) {
                            context.startActivity(Intent(context, DialogOne::class.java).putExtra("show", 0))
                        }

                        listener?.onNewFileCreated(file)
                    }

                    override fun onFail() {
                        Toast.makeText(context, context.getString(R.string.extract_fail), Toast.LENGTH_SHORT).show()
                        dismiss()
                    }
                })
                findViewById<Button>(R.id.btnExtract).isEnabled = false
                findViewById<Button>(R.id.btnExtract).text = context.getString(R.string.please_wait)
                findViewById<EditText>(R.id.txtFileName).isEnabled = false
                // All selected files are passed as varargs, and each one is extracted into the
                // same target folder.
                task!!.execute(*files.toTypedArray())
            }
        }
        val adsView = findViewById<FrameLayout>(R.id.adsView)

        if (context.getSharedPreferences("SDK_ZIP", Context.MODE_PRIVATE).getInt("is_ads", 0) != 1) {
            nativeAds = AdUtil.loadNativeAds120(context, adsView, "YOUR_AD_UNIT_ID")
        }
    }

    var nativeAds: AdView? = null
    override fun onStop() {
        super.onStop()
        if (nativeAds != null) {
            nativeAds!!.destroy()
        }
    }

    class ExtractTask(private val fileName: String, private val callback: ExtractCompleteListener) : AsyncTask<File, Void, File?>() {
        /**
         * Rebuilds the target path the same way as the click handler: first file's parent plus the
         * typed name.
         */
        override fun doInBackground(vararg files: File): File? {
            return try {
                val mFile = File(files[0].parent + "/" + fileName)
                // The mkdir result is not checked; a folder that cannot be created shows up as an
                // exception from extract.
                mFile.mkdir()
                files.forEach {
                    // jarchivelib picks the archive format from the file's name.
                    val archiver = ArchiverFactory.createArchiver(it)
                    archiver.extract(it, mFile)
                }
                mFile
            } catch (t: Throwable) {
                t.printStackTrace()
                null
            }
        }

        /**
         * Runs on the main thread, so the callbacks can safely show toasts and dismiss the dialog.
         */
        override fun onPostExecute(result: File?) {
            if (result != null) {
                callback.onSuccess(result)
            } else {
                callback.onFail()
            }
        }
    }

    interface ExtractCompleteListener {
        fun onFail()
        fun onSuccess(result: File)
    }
}
