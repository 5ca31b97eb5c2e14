package com.bravorix.youtubenomad

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun launches() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Ready", a.findViewById<TextView>(R.id.status).text.toString())
    }
}
