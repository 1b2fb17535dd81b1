/*
 * Checks FileUtil's free-name search, archive detection, icon choice and byte-count formatting
 * against real files in a JUnit temporary folder that is removed after each test.
 */
package com.velvario.zipandunzipfiles.util

import com.velvario.zipandunzipfiles.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class FileUtilTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun newFileNameSkipsTakenNames() {
        val dir = folder.root
        assertEquals("docs", FileUtil.getNewFileName(dir, "docs", ".zip"))
        File(dir, "docs.zip").writeText("")
        File(dir, "docs (1).zip").writeText("")
        // Both docs.zip and docs (1).zip are taken, so the first free suffix is (2).
        assertEquals("docs (2)", FileUtil.getNewFileName(dir, "docs", ".zip"))
        // Only names with the same extension collide, and no docs.tar.gz exists.
        assertEquals("docs", FileUtil.getNewFileName(dir, "docs", ".tar.gz"))
        File(dir, "docs").mkdir()
        // A directory named docs counts as taken when the extension is empty.
        assertEquals("docs (1)", FileUtil.getNewFileName(dir, "docs", ""))
    }

    @Test
    fun archivesAreWhatTheExtractorOpensAndNeverFolders() {
        for (name in listOf("a.zip", "a.tar.gz", "a.tar.bz2", "a.tar")) {
            val file = folder.newFile(name)
            assertTrue(name, FileUtil.isArchiveFile(file))
            assertEquals(R.drawable.ic_archive, FileUtil.getFileResIcon(file))
        }
        assertFalse(FileUtil.isArchiveFile(folder.newFile("a.txt")))
        assertEquals(R.drawable.ic_file, FileUtil.getFileResIcon(File(folder.root, "a.txt")))
        // A folder is not an archive even when named like one, and it gets the folder icon.
        val dir = folder.newFolder("b.zip")
        assertFalse(FileUtil.isArchiveFile(dir))
        assertEquals(R.drawable.ic_folder, FileUtil.getFileResIcon(dir))
    }

    @Test
    fun byteCountsAreHumanReadable() {
        // With true the count is divided by 1000 (kB, MB, GB) and with false by 1024 (KiB), so
        // 1000 stays in bytes under false. One decimal is kept, as in 1,500,000 / 1000² = 1.5 MB.
        assertEquals("999 B", FileUtil.humanReadableByteCount(999, true))
        assertEquals("1.0 kB", FileUtil.humanReadableByteCount(1000, true))
        assertEquals("1000 B", FileUtil.humanReadableByteCount(1000, false))
        assertEquals("1.0 KiB", FileUtil.humanReadableByteCount(1024, false))
        assertEquals("1.5 MB", FileUtil.humanReadableByteCount(1_500_000, true))
        assertEquals("2.0 GB", FileUtil.humanReadableByteCount(2_000_000_000, true))
    }
}
