/*
 * Drives the compress, extract, delete, details and share actions from the browser and checks the
 * files they leave. Each test starts with docs/sub/a.txt (4 bytes) and notes.txt (5 bytes), so the
 * rows are Back, docs and notes.txt. Results come from background work, so each test idles before
 * reading toasts or files. The compress dialog holds an ad when not subscribed, and the extract
 * dialog holds none once subscribed.
 */
package com.velvario.zipandunzipfiles.dialog

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.support.v7.view.menu.MenuBuilder
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.SearchView
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.velvario.zipandunzipfiles.R
import com.velvario.zipandunzipfiles.browser.BrowserActivity
import com.velvario.zipandunzipfiles.idle
import com.velvario.zipandunzipfiles.latestDialog
import com.velvario.zipandunzipfiles.openBrowser
import com.velvario.zipandunzipfiles.row
import com.velvario.zipandunzipfiles.rowNames
import com.velvario.zipandunzipfiles.setSubscribed
import com.velvario.zipandunzipfiles.startedClass
import com.velvario.zipandunzipfiles.util.FileUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.rauschig.jarchivelib.ArchiverFactory
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class FileDialogsTest {
    private lateinit var root: File

    @Before
    fun files() {
        // The browser opens here, so every path below is relative to this folder.
        root = Environment.getExternalStorageDirectory()
        File(root, "docs/sub").mkdirs()
        File(root, "docs/sub/a.txt").writeText("aaaa")
        File(root, "notes.txt").writeText("hello")
    }

    /** Ticks rows 1 (docs) and 2 (notes.txt) and taps an action button. */
    private fun selectBothAndTap(browser: BrowserActivity, button: Int) {
        row(browser, 1).cbSelectFile.performClick()
        row(browser, 2).cbSelectFile.performClick()
        browser.findViewById<Button>(button).performClick()
    }

    /**
     * Shared body for the three formats: type is the radio id to pick, extension is the suffix the
     * archive must get, and entries lists the file paths inside the result.
     */
    private fun compress(type: Int, extension: String, entries: (File) -> Set<String>) {
        val browser = openBrowser()
        selectBothAndTap(browser, R.id.btnCompress)
        val dialog = latestDialog()
        // The dialog counts two selected items and proposes the first one's name.
        assertEquals("2", dialog.findViewById<TextView>(R.id.tvFileCountMulti).text.toString())
        assertEquals("docs", dialog.findViewById<EditText>(R.id.txtFileNameMulti).text.toString())
        val ad = dialog.findViewById<FrameLayout>(R.id.adsViewMulti).getChildAt(0) as AdView
        dialog.findViewById<RadioGroup>(R.id.radioCompressType).check(type)
        dialog.findViewById<Button>(R.id.btnCompressMulti).performClick()
        // Idling lets the background compression reach the toast and the list.
        idle()
        val archive = File(root, "docs$extension")
        assertEquals(browser.getString(R.string.compress_success, archive.path), ShadowToast.getTextOfLatestToast())
        // Entries keep paths relative to the browsed folder, so the file inside docs appears as
        // docs/sub/a.txt.
        assertEquals(setOf("docs/sub/a.txt", "notes.txt"), entries(archive))
        assertTrue(rowNames(browser).contains(archive.name))
        assertEquals(DialogOne::class.java.name, startedClass(browser))
        assertFalse(dialog.isShowing)
        // Closing the dialog must destroy the ad it placed.
        assertTrue(ad.isDestroyed)
    }

    /**
     * Unpacks an archive with jarchivelib into a "check" folder beside it and returns each file's
     * path relative to that folder; folders are dropped so the set compares like the zip case.
     */
    private fun extracted(archive: File): Set<String> {
        val out = File(archive.parentFile, "check")
        ArchiverFactory.createArchiver(archive).extract(archive, out)
        return out.walk().filter { it.isFile }.map { it.relativeTo(out).path }.toSet()
    }

    /**
     * Reads the zip's entries directly, dropping directory entries.
     */
    @Test
    fun compressMakesZipOfSelection() = compress(R.id.rdTypeZip, ".zip") { zip ->
        ZipFile(zip).use { z -> z.entries().toList().filter { !it.isDirectory }.map { it.name }.toSet() }
    }

    @Test
    fun compressMakesTarGz() = compress(R.id.rdTypeGz, ".tar.gz", ::extracted)

    @Test
    fun compressMakesTarBz2() = compress(R.id.rdTypeBz2, ".tar.bz2", ::extracted)

    @Test
    fun compressCancelsAndRefusesAnExistingName() {
        val browser = openBrowser()
        selectBothAndTap(browser, R.id.btnCompress)
        latestDialog().findViewById<Button>(R.id.btnCancelMulti).performClick()
        assertFalse(latestDialog().isShowing)
        // Cancelling keeps the selection, so compress can be tapped again without ticking
        // anything.
        browser.findViewById<Button>(R.id.btnCompress).performClick()
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.txtFileNameMulti).setText("notes")
        // The file is created after the dialog opened, so the clash is found on the button press;
        // with the default type, the name gets .zip.
        File(root, "notes.zip").writeText("keep")
        dialog.findViewById<Button>(R.id.btnCompressMulti).performClick()
        assertEquals(browser.getString(R.string.file_exists_msg, "notes.zip"), ShadowToast.getTextOfLatestToast())
        assertEquals("keep", File(root, "notes.zip").readText())
    }

    @Test
    fun compressReportsAFailureWhenASourceIsGone() {
        val browser = openBrowser()
        selectBothAndTap(browser, R.id.btnCompress)
        // docs disappears after the dialog opened, so the background work fails and reports
        // compress_fail.
        File(root, "docs").deleteRecursively()
        latestDialog().findViewById<Button>(R.id.btnCompressMulti).performClick()
        idle()
        assertEquals(browser.getString(R.string.compress_fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun extractUnpacksEverySelectedArchiveIntoANewFolder() {
        // Subscribed, so the extract dialog holds no ad and no DialogOne follows.
        setSubscribed(true)
        // one.zip holds notes.txt and two.tar.gz holds a.txt, both at the archive's top level, as
        // the paths below show.
        ArchiverFactory.createArchiver("zip").create("one.zip", root, File(root, "notes.txt"))
        ArchiverFactory.createArchiver("tar", "gz").create("two.tar.gz", root, File(root, "docs/sub/a.txt"))
        val browser = openBrowser()
        // The rows are Back, docs, notes.txt, one.zip and two.tar.gz, so rows 3 and 4 are the
        // archives.
        row(browser, 3).cbSelectFile.performClick() // one.zip
        row(browser, 4).cbSelectFile.performClick() // two.tar.gz
        assertTrue(browser.findViewById<Button>(R.id.btnExtract).isEnabled)
        browser.findViewById<Button>(R.id.btnExtract).performClick()
        val dialog = latestDialog()
        // The proposed folder name is the first archive's name without its extension.
        assertEquals("one", dialog.findViewById<EditText>(R.id.txtFileName).text.toString())
        assertNull(dialog.findViewById<FrameLayout>(R.id.adsView).getChildAt(0))
        dialog.findViewById<Button>(R.id.btnExtract).performClick()
        idle()
        // Both archives land in the one folder: one.zip gives notes.txt and two.tar.gz gives
        // a.txt.
        assertEquals("hello", File(root, "one/notes.txt").readText())
        assertEquals("aaaa", File(root, "one/a.txt").readText())
        assertEquals(browser.getString(R.string.extract_success, File(root, "one").path), ShadowToast.getTextOfLatestToast())
        assertTrue(rowNames(browser).contains("one"))
        assertNull(startedClass(browser))
    }

    @Test
    fun extractRefusesAnExistingFolderAndReportsABrokenArchive() {
        File(root, "bad.zip").writeText("not a zip")
        val browser = openBrowser()
        // bad.zip sorts between docs and notes.txt, so it is row 2; a plain tap on an archive
        // opens the extract dialog.
        row(browser, 2).itemView.performClick() // bad.zip
        var dialog = latestDialog()
        // docs already exists, so the press is refused at once, with no idling needed.
        dialog.findViewById<EditText>(R.id.txtFileName).setText("docs")
        dialog.findViewById<Button>(R.id.btnExtract).performClick()
        assertEquals(browser.getString(R.string.folder_exists_msg, "docs"), ShadowToast.getTextOfLatestToast())

        row(browser, 2).itemView.performClick()
        dialog = latestDialog()
        // The default name is free, so extraction runs and fails on bytes that are not a zip.
        dialog.findViewById<Button>(R.id.btnExtract).performClick()
        idle()
        assertEquals(browser.getString(R.string.extract_fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteConfirmsAndRemovesFilesAndFolders() {
        val browser = openBrowser()
        selectBothAndTap(browser, R.id.btnDelete)
        val dialog = latestDialog()
        // The message counts the items and joins their names with ", ".
        assertEquals(browser.getString(R.string.delete_files_confirm, 2, "docs, notes.txt"),
            dialog.findViewById<TextView>(R.id.tvConfirmMsg).text.toString())
        // The delete confirm button reuses the id btnExtract.
        dialog.findViewById<Button>(R.id.btnExtract).performClick()
        idle()
        assertFalse(File(root, "docs").exists() || File(root, "notes.txt").exists())
        assertEquals(browser.getString(R.string.delete_success, 2), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Back"), rowNames(browser))
    }

    @Test
    fun aFileTickedBeforeASearchIsDeletedOnce() {
        val browser = openBrowser()
        // notes.txt is ticked while the full list shows; after the search it becomes row 1.
        row(browser, 2).cbSelectFile.performClick()
        val menu = MenuBuilder(browser)
        browser.onCreateOptionsMenu(menu)
        val search = menu.findItem(R.id.menuSearch)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("notes", false)
        assertEquals(listOf("Back", "notes.txt"), rowNames(browser))
        browser.findViewById<Button>(R.id.btnDelete).performClick()
        val dialog = latestDialog()
        // A count of 1 shows the tick was not taken twice when the filtered list rebound the row.
        assertEquals(browser.getString(R.string.delete_files_confirm, 1, "notes.txt"),
            dialog.findViewById<TextView>(R.id.tvConfirmMsg).text.toString())
        dialog.findViewById<Button>(R.id.btnExtract).performClick()
        idle()
        assertEquals(browser.getString(R.string.delete_success, 1), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteReportsAFailureWhenAnItemIsGone() {
        val browser = openBrowser()
        selectBothAndTap(browser, R.id.btnDelete)
        // The file is removed after the dialog opened, so the deletion meets a missing item and
        // reports delete_fail.
        File(root, "notes.txt").delete()
        latestDialog().findViewById<Button>(R.id.btnExtract).performClick()
        idle()
        assertEquals(browser.getString(R.string.delete_fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun detailsCountAndSizeTheSelection() {
        val browser = openBrowser()
        selectBothAndTap(browser, R.id.btnDetail)
        val dialog = latestDialog()
        assertEquals(File(root, "docs").path, dialog.findViewById<TextView>(R.id.tvPath).text.toString())
        // Only the selected items are counted: docs is one folder and notes.txt one file, while
        // sub and a.txt inside docs are not counted.
        assertEquals("1", dialog.findViewById<TextView>(R.id.tvFolder).text.toString())
        assertEquals("1", dialog.findViewById<TextView>(R.id.tvFile).text.toString())
        // The size is computed in the background and includes folder contents: 4 bytes of a.txt
        // plus 5 of notes.txt gives 9, shown as "9 B".
        idle()
        assertEquals(FileUtil.humanReadableByteCount(9, true), dialog.findViewById<TextView>(R.id.tvSize).text.toString())
    }

    @Test
    fun shareSendsTheFilesThenOffersTheUpsell() {
        // The rows become Back, docs, more.txt and notes.txt, so rows 2 and 3 are the two files.
        File(root, "more.txt").writeText("more")
        val browser = openBrowser()
        row(browser, 2).cbSelectFile.performClick()
        row(browser, 3).cbSelectFile.performClick()
        browser.findViewById<Button>(R.id.btnShare).performClick()
        assertEquals(DialogOne::class.java.name, startedClass(browser)) // the latest start comes first
        val chooser = shadowOf(browser).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the SEND_MULTIPLE intent, which carries both file Uris in the order
        // shown.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(listOf(Uri.fromFile(File(root, "more.txt")), Uri.fromFile(File(root, "notes.txt"))),
            send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
    }
}
