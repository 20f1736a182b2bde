package com.dorsatix

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTest() {
    @Test
    fun startsWithVersionAndSwitchesTabs() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("v0.5.94", a.findViewById<TextView>(R.id.status).text.toString())
        a.findViewById<View>(R.id.btnCollection).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.chestCard).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.collection).visibility)
        a.findViewById<View>(R.id.btnQuest).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.chestCard).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.collection).visibility)
    }
}
