/*
 * Shows a details dialog for a list of selected entries: the first entry's path, how many entries
 * are folders and how many are plain files, and their total size. The size is summed off the main
 * thread by CalculateSizeTask. It walks each folder recursively and writes the formatted total
 * into the size TextView when done, replacing the placeholder text set just before the task
 * starts.
 */
package com.velvario.zipandunzipfiles.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import com.velvario.zipandunzipfiles.R
import com.velvario.zipandunzipfiles.browser.FileAdapter
import com.velvario.zipandunzipfiles.util.FileUtil

import java.io.File

class DetailDialog(context: Context, private val files: ArrayList<FileAdapter.SelectableFile>) : Base(context) {

    override fun initLayout() {
        setContentView(R.layout.dialog_details)
        // The transparent window background leaves only the layout's own drawing visible, and
        // clearing the dim flag keeps the screen behind the dialog undimmed.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
        // This needs at least one entry. Only the first entry's path is shown, even when several
        // are selected.
        findViewById<TextView>(R.id.tvPath).text = files[0].path
        findViewById<TextView>(R.id.tvFolder).text = files.count { it.isDirectory }.toString()
        findViewById<TextView>(R.id.tvFile).text = files.count { !it.isDirectory }.toString()
        with(findViewById<TextView>(R.id.tvSize)) {
            text = context.getString(R.string.calculating)
            // The placeholder stays visible until onPostExecute replaces it; the task keeps a
            // reference to this TextView until then.
            CalculateSizeTask(files, this).execute()
        }
        findViewById<Button>(R.id.btnOk).setOnClickListener { dismiss() }
    }

    class CalculateSizeTask(
            private val files: ArrayList<FileAdapter.SelectableFile>,
            private val tv: TextView
    ) : AsyncTask<Void, Void, Long>() {

        override fun doInBackground(vararg params: Void?): Long {
            var size = 0L
            // Folders are passed to dirSize as Files, and plain files add their own length. For
            // example, a 10-byte file plus a folder holding 5- and 7-byte files gives 22.
            files.forEach { size += if (it.isDirectory) dirSize(it) else it.length() }
            return size
        }

        override fun onPostExecute(result: Long?) {
            tv.text = FileUtil.humanReadableByteCount(result!!, true)
            super.onPostExecute(result)
        }

        /**
         * This recurses into every subfolder and adds up plain-file lengths. A path that no longer
         * exists counts as 0.
         */
        private fun dirSize(dir: File): Long {
            var result: Long = 0
            if (dir.exists()) {
                // listFiles() returns null for directories that cannot be read
                dir.listFiles()?.forEach {
                    if (it.isDirectory) {
                        result += dirSize(it)
                    } else {
                        result += it.length()
                    }
                }
                return result
            }
            return 0
        }
    }
}
