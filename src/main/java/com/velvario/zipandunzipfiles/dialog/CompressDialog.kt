/*
 * Lets the user name an archive of the selected files, choose zip, tar.gz or tar.bz2, and build it
 * off the main thread. Pressing compress maps the radio choice to a format, compression and
 * extension, refuses a name already taken, then starts a CompressTask. The task writes the archive
 * and reports through CompressCompleteListener. On success that listener shows a toast, dismisses
 * the dialog, may open DialogOne and notifies the CreatedCallback. The cancel button shares the
 * task field, and onStop shares nativeAds.
 */
package com.velvario.zipandunzipfiles.dialog

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.ads.AdView
import com.velvario.zipandunzipfiles.R
import com.velvario.zipandunzipfiles.browser.FileAdapter
import com.velvario.zipandunzipfiles.util.AdUtil
import com.velvario.zipandunzipfiles.util.FileUtil
import java.io.File
import java.io.IOException
import org.rauschig.jarchivelib.ArchiveFormat
import org.rauschig.jarchivelib.Archiver
import org.rauschig.jarchivelib.ArchiverFactory
import org.rauschig.jarchivelib.CompressionType

/**
 * files needs at least one entry, since both the suggested name and the destination come from the
 * first one; a null listener is skipped.
 */
class CompressDialog(context: Context, private val files: ArrayList<FileAdapter.SelectableFile>, private val listener: CreatedCallback?) : Base(context) {
    /**
     * Null until compress is pressed; cancel uses it to stop a running archive.
     */
    private var task: CompressTask? = null
    var nativeAds: AdView? = null

    override fun initLayout() {
        setContentView(R.layout.dialog_compress)

        val tvFileCountMulti = findViewById<TextView>(R.id.tvFileCountMulti)
        tvFileCountMulti.text = files.size.toString()

        // Registered before the name is filled in, so the setText below already runs this watcher
        // and sets the button state.
        findViewById<EditText>(R.id.txtFileNameMulti).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // An empty name disables compress, so an archive name is never only the extension.
                findViewById<Button>(R.id.btnCompressMulti).isEnabled = s != null && s.toString() != ""
            }
        })
        findViewById<EditText>(R.id.txtFileNameMulti).setText(FileUtil.getNewFileName(files[0].parentFile, files[0].nameWithoutExtension, ".zip"))
        findViewById<EditText>(R.id.txtFileNameMulti).selectAll()
        findViewById<Button>(R.id.btnCancelMulti).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // cancel(true) may interrupt the worker, and AsyncTask then skips onPostExecute,
                // so neither callback follows.
                task?.cancel(true)
                dismiss()
            }
        })
        findViewById<Button>(R.id.btnCompressMulti).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val archiveFormat: ArchiveFormat
                val compressType: CompressionType?
                val extension: String
                when (findViewById<RadioGroup>(R.id.radioCompressType).getCheckedRadioButtonId()) {
                    R.id.rdTypeBz2 -> {
                        archiveFormat = ArchiveFormat.TAR
                        compressType = CompressionType.BZIP2
                        extension = ".tar.bz2"
                    }
                    R.id.rdTypeGz -> {
                        archiveFormat = ArchiveFormat.TAR
                        compressType = CompressionType.GZIP
                        extension = ".tar.gz"
                    }
                    R.id.rdTypeZip -> {
                        archiveFormat = ArchiveFormat.ZIP
                        compressType = null
                        extension = ".zip"
                    }
                    else -> {
                        archiveFormat = ArchiveFormat.ZIP
                        compressType = null
                        extension = ".zip"
                    }
                }
                // Locking the button and field first keeps a second press from starting another
                // task.
                findViewById<Button>(R.id.btnCompressMulti).setEnabled(false)
                findViewById<Button>(R.id.btnCompressMulti).setText(context.getText(R.string.please_wait))
                findViewById<EditText>(R.id.txtFileNameMulti).setEnabled(false)
                val zipName = findViewById<EditText>(R.id.txtFileNameMulti).getText().toString() + extension
                // Example: name photos with gzip, and a first file in /sdcard/Docs, give
                // photos.tar.gz and /sdcard/Docs/photos.tar.gz.
                val dest: String = files.get(0).getParent().toString() + "/" + zipName
                // An existing archive is never overwritten; the dialog closes without starting a
                // task.
                if (File(dest).exists()) {
                    Toast.makeText(context, context.getString(R.string.file_exists_msg, zipName), Toast.LENGTH_SHORT).show()
                    dismiss()
                    return
                }
                val completeListener: CompressCompleteListener = object : CompressCompleteListener {
                    override fun onSuccess(file: File) {
                        Toast.makeText(context, context.getString(R.string.compress_success, file.getPath()), Toast.LENGTH_SHORT).show()
                        dismiss()

                        // An is_ads value of 1 suppresses DialogOne; a missing key reads as 0, so
                        // DialogOne is launched.
                        val preferences = context.getSharedPreferences("SDK_ZIP", Context.MODE_PRIVATE)
                        val isAds = preferences.getInt("is_ads", 0);
                        if (isAds != 1) {
                            context.startActivity(Intent(context, DialogOne::class.java).putExtra("show", 0))
                        }

                        if (listener != null) {
                            listener.onNewFileCreated(file)
                        }
                    }

                    // Only a toast: the dialog stays open with the button locked, so closing it is
                    // left to cancel.
                    override fun onFail() {
                        Toast.makeText(context, context.getString(R.string.compress_fail), Toast.LENGTH_SHORT).show()
                    }
                }
                task = CompressTask(archiveFormat, compressType, zipName, completeListener)
                task!!.execute(*files.toTypedArray())
            }
        })
        val preferences = context.getSharedPreferences("SDK_ZIP", Context.MODE_PRIVATE)
        val isAds = preferences.getInt("is_ads", 0);
        // Same is_ads rule: the ad loads into adsViewMulti unless the flag is 1, otherwise
        // nativeAds stays null.
        if (isAds != 1) {
            val adsView = findViewById<FrameLayout>(R.id.adsViewMulti)
            nativeAds = AdUtil.loadNativeAds120(context, adsView, "YOUR_AD_UNIT_ID")
        }
    }

    interface CompressCompleteListener {
        fun onSuccess(file: File)
        fun onFail()
    }

    /**
     * A nested class, not an inner one, so it reaches the dialog only through callback; it takes
     * source files and returns the archive or null.
     */
    class CompressTask(
        private val archiveFormat: ArchiveFormat,
        private val compressType: CompressionType?,
        private val fileName: String,
        private val callback: CompressCompleteListener
    ) : AsyncTask<File, Void, File>() {
        override fun doInBackground(vararg params: File): File? {
            // ZIP takes no separate compression and uses the one-argument factory; the tar choices
            // add bzip2 or gzip.
            val archiver: Archiver = if (compressType == null) ArchiverFactory.createArchiver(archiveFormat) else ArchiverFactory.createArchiver(archiveFormat, compressType)
            // The archive goes into the parent of the first source. An I/O error gives a null
            // result, which is routed to onFail.
            return try {
                archiver.create(fileName, params[0].parentFile, *params)
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Runs on the main thread, so the callbacks may show toasts and dismiss the dialog.
         */
        override fun onPostExecute(result: File?) {
            if (result != null) {
                callback.onSuccess(result)
            } else {
                callback.onFail()
            }
        }
    }

    /**
     * Releases the ad view whenever the dialog stops; does nothing when ads were off.
     */
    override fun onStop() {
        super.onStop()
        nativeAds?.destroy()
    }
}
