package com.velvario.zipandunzipfiles.util

import com.velvario.zipandunzipfiles.R
import org.rauschig.jarchivelib.ArchiverFactory
import java.io.File

object FileUtil {

    /**
     * Sizes in SI units (1 kB = 1000 B) when si is true, else in binary ones (1 KiB = 1024 B).
     */
    fun humanReadableByteCount(bytes: Long, si: Boolean): String {
        val unit = if (si) 1000 else 1024
        if (bytes < unit) {
            return "$bytes B"
        }
        var value = bytes.toDouble()
        var exp = 0
        while (value >= unit && exp < 6) {
            value /= unit
            exp++
        }
        val prefix = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + if (si) "" else "i"
        return String.format("%.1f %sB", value, prefix)
    }

    /**
     * True for a file that ArchiverFactory.createArchiver(file) can open, as ExtractDialog does.
     */
    fun isArchiveFile(file: File): Boolean {
        if (file.isDirectory) {
            return false
        }
        return try {
            ArchiverFactory.createArchiver(file)
            true
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    /**
     * A base name such that parent/name + extension does not exist yet: name itself, else
     * "name (1)", "name (2)" and so on.
     */
    fun getNewFileName(parent: File, name: String, extension: String): String {
        var newName = name
        var count = 1
        while (File(parent, newName + extension).exists()) {
            newName = "$name ($count)"
            count++
        }
        return newName
    }

    fun getFileResIcon(file: File): Int {
        return when {
            file.isDirectory -> R.drawable.ic_folder
            isArchiveFile(file) -> R.drawable.ic_archive
            else -> R.drawable.ic_file
        }
    }
}
