package com.velvario.zipandunzipfiles

import android.content.Context
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {

    @Test
    fun launchWithNothingBoughtShowsPaywall() {
        val activity = Robolectric.buildActivity(Subscription::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, activity.getSharedPreferences("SDK_ZIP", Context.MODE_PRIVATE).getInt("is_ads", -1))
        assertTrue(activity.findViewById<RadioButton>(R.id.radioYear).isChecked)
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.textSubYear).visibility)
    }
}
