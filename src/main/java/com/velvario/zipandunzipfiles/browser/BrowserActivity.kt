/*
 * Runs a single-screen file browser that starts at external storage, lists files through
 * FileAdapter and shows the current path above the list. Taps on folders move deeper, and taps on
 * files open them. Selections switch the toolbar's compress, extract, delete, share and detail
 * buttons on or off. The dialogs those buttons open report back through callbacks that click the
 * reload button, so the list is refreshed in place. The back button first clears a selection, then
 * climbs folders, restoring the scroll position saved on the last folder tap.
 */
package com.velvario.zipandunzipfiles.browser

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.SearchView
import android.widget.Toast

import com.velvario.zipandunzipfiles.R
import com.velvario.zipandunzipfiles.dialog.CompressDialog
import com.velvario.zipandunzipfiles.dialog.CreatedCallback
import com.velvario.zipandunzipfiles.dialog.DeleteDialog
import com.velvario.zipandunzipfiles.dialog.DeletedCallback
import com.velvario.zipandunzipfiles.dialog.DetailDialog
import com.velvario.zipandunzipfiles.dialog.DialogOne
import com.velvario.zipandunzipfiles.dialog.ExtractDialog
import com.velvario.zipandunzipfiles.util.FileUtil

import kotlinx.android.synthetic.main.activity_browser.*

import java.io.File

class BrowserActivity : AppCompatActivity() {
    /**
     * Starting folder handed to FileAdapter. Back handling also checks its parent, not the
     * adapter's current folder.
     */
    val pwd = Environment.getExternalStorageDirectory()
    /**
     * Holds only one saved position. For example, entering A from the root at position 12 and then
     * B from A at position 5 leaves 5. Going back to A scrolls to 5 and resets the value to 0, so
     * the next back to the root scrolls to the top.
     */
    private var fileListLastVisiblePos = 0
    /**
     * Set in initFileList. Any read before that throws UninitializedPropertyAccessException.
     */
    private lateinit var fileAdapter: FileAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        // The `!!` assumes the theme supplies an action bar. Zero elevation removes its shadow.
        supportActionBar!!.elevation = 0F
        initFileList()
        initToolbar()
    }

    private fun initToolbar() {
        btnReload.setOnClickListener {
            val layoutManager = fileList.layoutManager as LinearLayoutManager
            // The reload keeps its own position, so the one that a later back press restores
            // stays.
            val reloadPos = layoutManager.findLastCompletelyVisibleItemPosition()
            // Reloading the current folder re-reads its contents after a dialog has changed them.
            fileAdapter.goTo(fileAdapter.cwd)
            fileList.scrollToPosition(reloadPos)
        }
        btnCompress.setOnClickListener { openCompressDialog(fileAdapter.selectedFiles) }
        btnExtract.setOnClickListener { openExtractDialog(fileAdapter.selectedFiles) }
        btnDelete.setOnClickListener { openDeleteDialog(fileAdapter.selectedFiles) }
        btnShare.setOnClickListener { openShareDialog(fileAdapter.selectedFiles) }
        btnDetail.setOnClickListener { openDetailDialog(fileAdapter.selectedFiles) }
    }

    /**
     * Every listener below reads fileAdapter.selectedFiles at event time, so button states always
     * reflect the adapter's current selection.
     */
    private fun initFileList() {
        fileAdapter = FileAdapter(this, pwd)
        tvPath.text = pwd.absolutePath
        fileList.adapter = fileAdapter

        fileAdapter.setFileEventListener(object : FileAdapter.FileEventListener {
            override fun onSelectFile(file: File, isSelected: Boolean) {
                val selectedCount = fileAdapter.selectedFiles.size
                btnCompress.isEnabled = selectedCount > 0
                // Extract needs every selected item to be an archive, and share needs no folders.
                // For example, a .zip plus a folder leaves compress, delete and detail enabled but
                // extract and share disabled.
                btnExtract.isEnabled =
                    selectedCount > 0 && fileAdapter.selectedFiles.all { FileUtil.isArchiveFile(it) }
                btnDelete.isEnabled = selectedCount > 0
                btnShare.isEnabled =
                    selectedCount > 0 && fileAdapter.selectedFiles.none { it.isDirectory }
                btnDetail.isEnabled = selectedCount > 0
            }

            // All action buttons are switched off here. Only a later onSelectFile call turns them
            // back on.
            override fun onCwdChanged(newCwd: File) {
                tvPath.text = newCwd.absolutePath
                btnCompress.isEnabled = false
                btnExtract.isEnabled = false
                btnDelete.isEnabled = false
                btnShare.isEnabled = false
                btnDetail.isEnabled = false
            }

            override fun onClickFile(file: File) {
                if (file.isDirectory) {
                    val layoutManager = fileList.layoutManager as LinearLayoutManager
                    // Saved before goTo so that onBackPressed can scroll back to this spot in the
                    // parent folder.
                    fileListLastVisiblePos =
                            layoutManager.findLastCompletelyVisibleItemPosition()
                    fileAdapter.goTo(file)
                } else {
                    openFile(file)
                }
            }

            // Acts on the pressed item alone, ignoring any selection. It returns true to consume
            // the long press.
            override fun onLongClickFile(file: File): Boolean {
                if (FileUtil.isArchiveFile(file)) {
                    openExtractDialog(arrayListOf(FileAdapter.SelectableFile(file.path, true)))
                } else {
                    openCompressDialog(arrayListOf(FileAdapter.SelectableFile(file.path, true)))
                }
                return true
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.action_bar, menu)
        // The `!!` assumes the framework always passes a menu here.
        customizeSearchView(menu!!)
        return true
    }

    private fun customizeSearchView(menu: Menu) {
        val searchMenu = menu.findItem(R.id.menuSearch)
        val cancelMenu = menu.findItem(R.id.menuCancel)
        val searchView = searchMenu.actionView as SearchView
        searchView.setBackgroundResource(R.drawable.search_bg)
        // Keeps the text field open inside the action view instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false)

        // These internal SearchView parts are looked up by their full resource names at runtime.
        val searchPlate = searchView.findViewById<View>(resources.getIdentifier("android:id/search_plate", null, null))
        searchPlate.setBackgroundColor(Color.TRANSPARENT)

        val searchIcon = searchView.findViewById<ImageView>(resources.getIdentifier("android:id/search_mag_icon", null, null))
        searchIcon.setImageResource(R.drawable.ic_icon_search)

        val searchText = searchView.findViewById<EditText>(resources.getIdentifier("android:id/search_src_text", null, null))

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (query != null) {
                    // Submit and text change both filter, so the list narrows on every keystroke.
                    fileAdapter.filter(query)
                }
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText != null) {
                    fileAdapter.filter(newText)
                }
                return true
            }
        })

        searchMenu!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Expanding hides the up/home affordance, focuses the field, raises the keyboard and
            // reveals the cancel item. Collapsing undoes all of that except the keyboard.
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                supportActionBar!!.setDisplayShowHomeEnabled(false)
                searchView.requestFocus()
                val inputMethodService = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodService.showSoftInput(searchView, 0)
                cancelMenu.isVisible = true
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                supportActionBar!!.setDisplayShowHomeEnabled(true)
                cancelMenu.isVisible = false
                return true
            }
        })
        cancelMenu!!.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // Both the field and the query are cleared before collapsing, so the list filter
                // is reset to an empty query. The collapse listener then hides this cancel item.
                searchText.setText("")
                searchView.setQuery("", false)
                searchView.isIconified = false
                searchMenu.collapseActionView()
                return true
            }
        })
    }

    private fun openFile(file: File) {
        // Allow file:// URIs to be passed to other apps on API 24+
        val closeStrictMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        if(closeStrictMode){
            try{
                val method = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                method.invoke(null)
            } catch (e: Exception){
                e.printStackTrace()
            }
        }

        // Folders go to compression and archives to extraction. Everything else is handed to
        // another app.
        if (file.isDirectory) {
            openCompressDialog(arrayListOf(FileAdapter.SelectableFile(file.path, true)))

        } else if (FileUtil.isArchiveFile(file)) {
            openExtractDialog(arrayListOf(FileAdapter.SelectableFile(file.path, true)))

        } else {
            val myMime = MimeTypeMap.getSingleton()
            val newIntent = Intent(Intent.ACTION_VIEW)
            // MimeTypeMap returns null for an unknown extension, in which case the intent carries
            // no type.
            val mimeType = myMime.getMimeTypeFromExtension(file.extension)
            val fileuri = Uri.fromFile(file)
            newIntent.setDataAndType(fileuri, mimeType)
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                startActivity(newIntent)
            } catch (e: ActivityNotFoundException) {
                // Shown when no installed app accepts the file's URI and type.
                Toast.makeText(this, R.string.file_cannot_open, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun openCompressDialog(files: ArrayList<FileAdapter.SelectableFile>) {
        CompressDialog(this, files, object : CreatedCallback {
            override fun onNewFileCreated(file: File) {
                // Reuses the reload click handler, so the list refreshes and keeps its scroll
                // position.
                btnReload.performClick() // recycleview reload
            }
        }).show()
    }

    private fun openExtractDialog(files: ArrayList<FileAdapter.SelectableFile>) {
        ExtractDialog(this, files, object : CreatedCallback {
            override fun onNewFileCreated(file: File) {
                btnReload.performClick()
            }
        }).show()
    }

    private fun openDeleteDialog(files: ArrayList<FileAdapter.SelectableFile>) {
        DeleteDialog(this, files, object : DeletedCallback {
            override fun onFilesDeleted(files: ArrayList<FileAdapter.SelectableFile>) {
                btnReload.performClick()
            }
        }).show()
    }

    private fun openDetailDialog(files: ArrayList<FileAdapter.SelectableFile>) {
        DetailDialog(this, files).show()
    }

    private fun openShareDialog(files: ArrayList<FileAdapter.SelectableFile>) {
        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        shareIntent.type = "*/*"
        // Reads index 0, so the list must be non-empty. The share button is enabled only with at
        // least one selected item and no folders.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, files[0].nameWithoutExtension)
        val fileUris = ArrayList<Uri>()
        files.forEach {
            fileUris.add(Uri.fromFile(it))
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)
        startActivity(
            Intent.createChooser(shareIntent, getString(R.string.share_file))
        )

        val sharedPreferences: SharedPreferences =  getSharedPreferences("SDK_ZIP", Context.MODE_PRIVATE)
        // A missing key reads as 0. Any value other than 1 launches DialogOne after the share
        // chooser.
        val is_ads = sharedPreferences.getInt("is_ads", 0)
        if(is_ads == 1)
            return
        startActivity(Intent(this, DialogOne::class.java).putExtra("show",0))
    }

    override fun onBackPressed() {
        when {
            // The first back press only clears the selection and leaves the folder unchanged.
            fileAdapter.inSelectionMode -> fileAdapter.clearSelection()

            // Falls through to the default back behavior when the storage root has no parent or
            // FileAdapter.goBack reports it could not move up.
            pwd.parentFile == null || !fileAdapter.goBack() -> super.onBackPressed()

            else -> {
                fileList.scrollToPosition(fileListLastVisiblePos)
                // Reset after use because only one position is stored. Deeper levels come back at
                // the top.
                fileListLastVisiblePos = 0
            }
        }
    }
}
