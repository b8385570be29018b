/*
 * Checks that resources resolve through their generated R ids in the Robolectric application
 * context: two strings by exact text, a drawable by its type name and the shortcuts XML by its
 * entry name.
 */
package com.velnomex.connect

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test fun resourcesLoadAtTheCheckedInIds() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("OHD Connect", ctx.getString(R.string.app_name))
        assertEquals("Log food", ctx.getString(R.string.shortcut_log_food_short))
        assertEquals("drawable", ctx.resources.getResourceTypeName(R.drawable.ohd_logo))
        assertEquals("shortcuts", ctx.resources.getResourceEntryName(R.xml.shortcuts))
    }
}
