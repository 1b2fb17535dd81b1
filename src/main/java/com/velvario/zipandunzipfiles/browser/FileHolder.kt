/*
 * Fills one file-browser row from a FileAdapter.SelectableFile. Position 0 is the back row with
 * hidden date and checkbox; every other position shows name, last-modified date, type icon and
 * selection state. FileAdapter.onBindViewHolder sets the click and checkbox listeners before
 * calling updateUi, and its checkbox listener calls updateBackground after each selection change.
 */
package com.velvario.zipandunzipfiles.browser

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.velvario.zipandunzipfiles.R
import com.velvario.zipandunzipfiles.util.FileUtil
import java.text.DateFormat
import java.util.Date

class FileHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val tvFileName: TextView = itemView.findViewById(R.id.tvFileNo)
    private val imgFileIcon: AppCompatImageView = itemView.findViewById(R.id.imgFileIcon)
    private val tvCreationDate: TextView = itemView.findViewById(R.id.tvCreationDate)
    val cbSelectFile: CheckBox = itemView.findViewById(R.id.cbSelectFile)

    /**
     * Short date style in the default locale, created once per holder and reused for each file
     * bound to it.
     */
    private val dateFormatter: DateFormat = DateFormat.getDateInstance(DateFormat.SHORT)

    // Updates the item's views for the given file
    // Most listeners are set in the onBindViewHolder method in file adapter
    fun updateUi(context: Context, position: Int, file: FileAdapter.SelectableFile) {
        if (position == 0) { //back event
            tvFileName.setText(R.string.back)
            tvCreationDate.visibility = View.GONE
            cbSelectFile.visibility = View.GONE
            imgFileIcon.setImageResource(R.drawable.ic_parent_folder)

            itemView.setOnLongClickListener { false }
            cbSelectFile.setOnCheckedChangeListener(null)
        } else {
            tvFileName.text = file.name
            tvCreationDate.visibility = View.VISIBLE
            tvCreationDate.text = dateFormatter.format(Date(file.lastModified()))
            cbSelectFile.visibility = View.VISIBLE
            imgFileIcon.setImageResource(FileUtil.getFileResIcon(file))

            // This fires the checkbox listener the adapter has just set; that listener returns
            // early when the state already matches file.isSelected, so rebinding does not add the
            // file to the selection again.
            cbSelectFile.isChecked = file.isSelected
        }

        updateBackground(context, position)
    }

    // Update the list item background color
    fun updateBackground(context: Context, position: Int) {
        // Selection wins over stripes; unselected rows alternate by position, e.g. position 3 gets
        // the odd drawable and position 4 the even one.
        if (cbSelectFile.isChecked) { // Selected file
            itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.actionBtnNormalAlpha))
        } else if (position % 2 != 0) { // Odd Colored Background
            itemView.background = ContextCompat.getDrawable(context, R.drawable.file_list_bg_odd)
        } else { // Even Colored Background
            itemView.background = ContextCompat.getDrawable(context, R.drawable.file_list_bg_event)
        }
    }

}
