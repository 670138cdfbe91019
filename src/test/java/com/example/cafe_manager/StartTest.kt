/*
 * Starts the app once and checks its launch theme and drawable, and that both channels answer,
 * with notImplemented for unknown methods.
 */
package com.example.cafe_manager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityStartsWithItsThemeAndBothChannelsAnswer() {
        val activity = startApp()
        assertEquals(R.style.LaunchTheme, activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
        assertEquals("launch_background", activity.resources.getResourceEntryName(R.drawable.launch_background))
        // With nothing staged, applyRestore answers BACKUP_ERROR.
        assertEquals("BACKUP_ERROR", activity.send("cafe_manager/backup", "applyRestore").await().code)
        assertEquals("notImplemented", activity.send("cafe_manager/backup", "unknown").code)
        val cancel = activity.send("cafe_manager/reminders", "cancel", mapOf("id" to 1))
        assertEquals(true, cancel.answered)
        // Cancelling an id that has no alarm still succeeds, with no error code.
        assertNull(cancel.code)
        assertEquals("notImplemented", activity.send("cafe_manager/reminders", "unknown").code)
    }
}
