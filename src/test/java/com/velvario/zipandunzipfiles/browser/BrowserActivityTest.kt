/*
 * Checks the file browser against files made in the external storage folder before each test. Row
 * 0 is always Back, folders come before files, and names sort ignoring case. The tests cover
 * moving between folders, selection mode and the action buttons it enables, opening a file by its
 * MIME type, search, the dialogs a long press opens, and whether the action labels fit a
 * phone-width screen.
 */
package com.velvario.zipandunzipfiles.browser

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.net.Uri
import android.os.Environment
import android.support.v7.view.menu.MenuBuilder
import android.widget.Button
import android.widget.SearchView
import android.widget.TextView
import com.velvario.zipandunzipfiles.R
import com.velvario.zipandunzipfiles.latestDialog
import com.velvario.zipandunzipfiles.openBrowser
import com.velvario.zipandunzipfiles.row
import com.velvario.zipandunzipfiles.rowNames
import com.velvario.zipandunzipfiles.rows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
    private lateinit var root: File

    @Before
    fun files() {
        // The browser opens in this folder.
        root = Environment.getExternalStorageDirectory()
        File(root, "b_dir").mkdirs()
        File(root, "A_dir/inner.txt").apply { parentFile!!.mkdirs() }.writeText("inner")
        File(root, "c.txt").writeText("c")
        File(root, "B.txt").writeText("B")
    }

    @Test
    fun browseListsFoldersFirstEntersAndGoesBack() {
        val browser = openBrowser()
        val path = browser.findViewById<TextView>(R.id.tvPath)
        assertEquals(root.absolutePath, path.text.toString())
        // A_dir before b_dir, and B.txt before c.txt, show the case-insensitive order, with both
        // folders ahead of the files.
        assertEquals(listOf("Back", "A_dir", "b_dir", "B.txt", "c.txt"), rowNames(browser))

        row(browser, 1).itemView.performClick()
        assertEquals(File(root, "A_dir").absolutePath, path.text.toString())
        assertEquals(listOf("Back", "inner.txt"), rowNames(browser))
        row(browser, 1).cbSelectFile.performClick() // in selection mode the back row still goes up
        row(browser, 0).itemView.performClick()
        assertEquals(root.absolutePath, path.text.toString())

        // Row 2 is the empty b_dir; the back press returns from it to root.
        row(browser, 2).itemView.performClick()
        browser.onBackPressed()
        assertEquals(root.absolutePath, path.text.toString())

        // The file is made after opening, so it shows only after btnReload, sorting after c.txt.
        File(root, "d.txt").writeText("d")
        browser.findViewById<Button>(R.id.btnReload).performClick()
        assertEquals("d.txt", rowNames(browser).last())
    }

    @Test
    fun aStartFolderThatCannotBeListedShowsOnlyBack() {
        // With the start folder gone its listing fails, and only the Back row remains.
        root.deleteRecursively()
        assertEquals(listOf("Back"), rowNames(openBrowser()))
    }

    @Test
    fun selectingEnablesActionsByKindAndBackClears() {
        val browser = openBrowser()
        // The file is added after opening, hence the reload; its bytes are not a zip, yet the row
        // still counts as an archive for the buttons below.
        File(root, "e.zip").writeText("not read")
        browser.findViewById<Button>(R.id.btnReload).performClick()
        val compress = browser.findViewById<Button>(R.id.btnCompress)
        val extract = browser.findViewById<Button>(R.id.btnExtract)
        val share = browser.findViewById<Button>(R.id.btnShare)
        assertFalse(compress.isEnabled)

        // The rows are Back, A_dir, b_dir, B.txt, c.txt and e.zip, so row 5 is e.zip.
        row(browser, 5).cbSelectFile.performClick() // e.zip
        assertEquals(browser.getString(R.string.press_back_to_clear_select), ShadowToast.getTextOfLatestToast())
        // An archive alone enables compress, extract and share.
        assertTrue(compress.isEnabled && extract.isEnabled && share.isEnabled)

        row(browser, 3).itemView.performClick() // a tap now toggles B.txt
        assertTrue(row(browser, 3).cbSelectFile.isChecked)
        assertEquals(ContextCompat.getColor(browser, R.color.actionBtnNormalAlpha), (row(browser, 3).itemView.background as ColorDrawable).color)
        // Adding a plain file turns extract off.
        assertFalse(extract.isEnabled)
        assertTrue(share.isEnabled)

        row(browser, 1).itemView.performClick() // A_dir
        // A selected folder turns share off while delete stays on.
        assertFalse(share.isEnabled)
        assertTrue(browser.findViewById<Button>(R.id.btnDelete).isEnabled)

        // Back first clears the selection instead of leaving the folder.
        browser.onBackPressed()
        assertFalse(compress.isEnabled)
        assertFalse(row(browser, 3).cbSelectFile.isChecked)
        assertEquals(root.absolutePath, browser.findViewById<TextView>(R.id.tvPath).text.toString())
    }

    @Test
    fun plainFileOpensByMimeTypeOrToastsWhenNoAppTakesIt() {
        val browser = openBrowser()
        row(browser, 3).itemView.performClick()
        val view = shadowOf(browser).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.fromFile(File(root, "B.txt")), view.data)
        assertEquals("text/plain", view.type)

        // Intents that resolve to no activity now throw instead of being recorded, and the browser
        // must answer with the toast.
        shadowOf(browser.application).checkActivities(true)
        row(browser, 3).itemView.performClick()
        assertEquals(browser.getString(R.string.file_cannot_open), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun searchFiltersByNameIgnoringCaseAndCancelClears() {
        val browser = openBrowser()
        // A bare MenuBuilder lets onCreateOptionsMenu inflate the items without an action bar.
        val menu = MenuBuilder(browser)
        browser.onCreateOptionsMenu(menu)
        val search = menu.findItem(R.id.menuSearch)
        search.expandActionView()
        assertTrue(menu.findItem(R.id.menuCancel).isVisible)
        (search.actionView as SearchView).setQuery("_DIR", false)
        // The query "_DIR" matches A_dir and b_dir in any case, and Back stays on top.
        assertEquals(listOf("Back", "A_dir", "b_dir"), rowNames(browser))

        menu.performIdentifierAction(R.id.menuCancel, 0)
        // Cancel restores all five rows: Back plus four entries.
        assertEquals(5, rowNames(browser).size)
        assertFalse(menu.findItem(R.id.menuCancel).isVisible)
    }

    @Test
    fun longPressOpensExtractForArchivesAndCompressOtherwise() {
        File(root, "e.zip").writeText("not read")
        val browser = openBrowser()
        // txtFileName belongs to the extract dialog and txtFileNameMulti to the compress dialog;
        // an archive opens extract on a long press and on a plain tap alike.
        row(browser, 5).itemView.performLongClick()
        assertNotNull(latestDialog().findViewById(R.id.txtFileName))
        latestDialog().dismiss()
        row(browser, 5).itemView.performClick()
        assertNotNull(latestDialog().findViewById(R.id.txtFileName))
        latestDialog().dismiss()
        row(browser, 3).itemView.performLongClick()
        assertNotNull(latestDialog().findViewById(R.id.txtFileNameMulti))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun actionLabelsFitOnOneLineAtAPhoneWidth() {
        // Runs at a 360dp portrait size with native graphics, so text is really measured and wraps
        // as it would on a device.
        val browser = openBrowser()
        val width = browser.window.decorView.width
        for (id in listOf(R.id.btnReload, R.id.btnCompress, R.id.btnExtract, R.id.btnDelete, R.id.btnShare, R.id.btnDetail)) {
            val button = browser.findViewById<Button>(id)
            assertEquals(1, button.lineCount)
            val place = IntArray(2).also { button.getLocationInWindow(it) }
            // The button's left edge in the window plus its width must stay inside the window
            // width.
            assertTrue(place[0] + button.width <= width)
        }
    }
}
