/*
 * Answers whether external storage is mounted, and gives total and free byte counts for the
 * external storage directory and the data directory, each as a StatFs block count times that
 * volume's block size.
 */
package com.velvario.zipandunzipfiles.util

import android.os.Environment
import android.os.StatFs
import java.io.File

object StorageUtil {

    fun externalMemoryAvailable(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    fun getTotalExternalMemorySize(): Long = totalBytes(Environment.getExternalStorageDirectory())

    fun getAvailableExternalMemorySize(): Long = availableBytes(Environment.getExternalStorageDirectory())

    fun getTotalInternalMemorySize(): Long = totalBytes(Environment.getDataDirectory())

    fun getAvailableInternalMemorySize(): Long = availableBytes(Environment.getDataDirectory())

    private fun totalBytes(dir: File): Long = StatFs(dir.path).let { it.blockCountLong * it.blockSizeLong }

    /**
     * Counts the blocks available to the app, not every free block.
     */
    private fun availableBytes(dir: File): Long = StatFs(dir.path).let { it.availableBlocksLong * it.blockSizeLong }
}
