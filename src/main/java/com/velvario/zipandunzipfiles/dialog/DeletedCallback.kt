/*
 * Receives the selected files after DeleteDialog has deleted all of them.
 */
package com.velvario.zipandunzipfiles.dialog

import com.velvario.zipandunzipfiles.browser.FileAdapter

interface DeletedCallback {
    fun onFilesDeleted(files: ArrayList<FileAdapter.SelectableFile>)
}
