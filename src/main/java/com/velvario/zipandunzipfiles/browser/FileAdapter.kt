package com.velvario.zipandunzipfiles.browser

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import com.velvario.zipandunzipfiles.R
import java.io.File
import java.util.Collections

/**
 * Row 0 is always a synthetic "back" entry, so the file at adapter position p is filteredList[p -
 * 1].
 */
class FileAdapter(private var context: Context, var cwd: File) : RecyclerView.Adapter<FileHolder>() {

    private var list: MutableList<SelectableFile>
    private var filteredList: MutableList<SelectableFile>

    var inSelectionMode = false
    private var listener: FileEventListener? = null
    val selectedFiles = ArrayList<SelectableFile>()

    init {
        // A folder that cannot be listed starts empty, with only the back row.
        val childFiles = cwd.listFiles() ?: arrayOf()
        list = SelectableFile.fromFileList(childFiles)
        // Same list object here, so the sort below orders filteredList too.
        filteredList = list
        Collections.sort(list, SortByNameComparator())
    }

    /**
     * Directories come before files, then names compare case-sensitively: "B.zip" sorts before
     * "a.zip" because 'B' (66) < 'a' (97).
     */
    class SortByNameComparator : Comparator<File> {
        override fun compare(f1: File, f2: File): Int {
            if (f1.isDirectory && !f2.isDirectory) {
                return -1
            } else if (!f1.isDirectory && f2.isDirectory) {
                return 1
            }
            val f1Name = f1.name
            val f2Name = f2.name
            return f1Name.compareTo(f2Name)
        }
    }

    fun goTo(path: File): Boolean {
        // listFiles() returns null when path is not a readable directory; then cwd, lists and
        // selection stay unchanged and false is returned.
        val childFiles = path.listFiles()
        if (childFiles != null) {
            cwd = path
            list = SelectableFile.fromFileList(childFiles)
            // Sorted before becoming filteredList, so any earlier filter is dropped and the new
            // folder is shown in full.
            Collections.sort(list, SortByNameComparator())
            filteredList = list
            // Selections belong to the old folder, so they are cleared before the listener hears
            // of the new cwd.
            clearSelection()
            notifyDataSetChanged()
            if (listener != null) {
                listener!!.onCwdChanged(cwd)
            }
            return true
        }
        return false
    }

    //UnSelect all selected files
    fun clearSelection() {
        // The list is emptied first, so the listener sees the selection that remains.
        val unselectedFiles = ArrayList(selectedFiles)
        selectedFiles.clear()
        for (selectedFile in unselectedFiles) {
            selectedFile.isSelected = false
            if (listener != null) {
                listener!!.onSelectFile(selectedFile, false)
            }
        }
        inSelectionMode = false
        notifyDataSetChanged()
    }

    fun goBack(): Boolean {
        // At the filesystem root there is no parent, so the adapter stays put and returns false.
        if (cwd.parentFile == null) {
            return false
        }
        return goTo(cwd.parentFile)
    }

    fun setFileEventListener(listener: FileEventListener) {
        this.listener = listener
    }

    interface FileEventListener {
        fun onClickFile(file: File)
        fun onLongClickFile(file: File): Boolean
        fun onSelectFile(file: File, isSelected: Boolean)
        fun onCwdChanged(newCwd: File)
    }

    class SelectableFile(pathname: String?, var isSelected: Boolean) : File(pathname) {

        override fun toString(): String {
            return super.toString() + " -> " + isSelected
        }

        companion object {
            fun fromFileList(fileList: Array<File>): MutableList<SelectableFile> {
                val selectableFiles = ArrayList<SelectableFile>(fileList.size)
                for (file in fileList) {
                    selectableFiles.add(SelectableFile(file.path, false))
                }
                return selectableFiles
            }
        }
    }

    /**
     * Always matches against the full list, not the previous result, so each query starts fresh;
     * the match is a case-insensitive substring test on the name.
     */
    fun filter(query: String) {
        val temp = ArrayList<SelectableFile>()
        for (item in list) {
            val name = item.name
            if (name.contains(query, true)) {
                temp.add(item)
            }
        }
        filteredList = temp
        this.notifyDataSetChanged()
    }

    /* Events For Each Item */
    override fun onBindViewHolder(holder: FileHolder, position: Int) {

        val file = if (position == 0) {  // first item is the back entry pointing to the parent folder
            if (cwd.parentFile != null)
                SelectableFile(cwd.parent, false)
            else
                SelectableFile(cwd.path, false)
        } else
            filteredList[position - 1]

        if (position == 0) { //back event
            //normal click
            holder.itemView.setOnClickListener {
                if (listener != null) {
                    listener!!.onClickFile(file.parentFile)
                }
            }
            //long click
            holder.itemView.setOnLongClickListener { false }
            holder.cbSelectFile.setOnCheckedChangeListener(null)
            // The back row cannot be clicked at the root.
            holder.itemView.isEnabled = cwd.parentFile != null
        } else {
            //long click listener
            holder.itemView.setOnLongClickListener {
                if (listener != null)
                    listener!!.onLongClickFile(file)
                else
                    return@setOnLongClickListener false
            }
            //selection event
            holder.cbSelectFile.setOnCheckedChangeListener { _, isChecked ->
                // updateUi restoring the checkbox from file.isSelected is no change, so a rebound
                // file is not selected twice.
                if (isChecked == file.isSelected) return@setOnCheckedChangeListener
                //select / unselect the file and add it to / remove it from the selected list
                if (isChecked) {
                    selectedFiles.add(file)
                } else {
                    // File.equals compares paths, so this removes the entry with the same path
                    // even if it is a different object.
                    selectedFiles.remove(file)
                }
                //change the state of the selectable file
                if (listener != null) {
                    listener!!.onSelectFile(file, isChecked)
                }
                file.isSelected = isChecked
                //check for enter selection mode if (not already in selection mode && file is selected now)
                if (!inSelectionMode && isChecked) {
                    inSelectionMode = true
                    Toast.makeText(context, context.getString(R.string.press_back_to_clear_select),
                            Toast.LENGTH_LONG).show()
                } else if (inSelectionMode && selectedFiles.size == 0) {
                    inSelectionMode = false
                }
                holder.updateBackground(context, position)
            }

            holder.itemView.isEnabled = true
        }
        //normal click
        holder.itemView.setOnClickListener {
            // The back row has no file to select, so it goes up even in selection mode.
            if (inSelectionMode && position != 0) {
                //toggle selection state
                holder.cbSelectFile.toggle()
                //call listener
                if (listener != null) {
                    listener!!.onSelectFile(file, holder.cbSelectFile.isChecked)
                }
            } else {
                if (listener != null) {
                    listener!!.onClickFile(file)
                }
            }
        }

        holder.updateUi(context, position, file)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_file_item, parent, false)

        return FileHolder(view)
    }

    override fun getItemCount(): Int {
        // Back row included, so an empty folder or a filter with no match still yields 1.
        return filteredList.size + 1 // 1 for Back event
    }

}
