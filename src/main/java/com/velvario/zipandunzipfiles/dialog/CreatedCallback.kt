/*
 * Receives the archive that CompressDialog has just created successfully.
 */
package com.velvario.zipandunzipfiles.dialog

import java.io.File

interface CreatedCallback {
    fun onNewFileCreated(file: File)
}
