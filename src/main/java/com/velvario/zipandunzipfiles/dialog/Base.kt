/*
 * Builds a full-width, untitled, undimmed dialog with a transparent background, taking its content
 * from the subclass's initLayout.
 */
package com.velvario.zipandunzipfiles.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import com.velvario.zipandunzipfiles.R

/*
 * Class Base dialog

 */
abstract class Base(context: Context) : Dialog(context, R.style.DialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title feature must be requested before initLayout sets the content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initLayout()
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Subclasses call setContentView and wire their views here, once, inside onCreate.
     */
    abstract fun initLayout()
}
