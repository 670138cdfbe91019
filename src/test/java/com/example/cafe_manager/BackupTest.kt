/*
 * Drives the backup channel as the Dart side would: a call opens the document picker, the test
 * answers it with a file or a cancel, then waits for the answer. The tests cover export, the
 * checks that decide whether a chosen file is staged, and applying the staged copy over the live
 * database with its alarms re-armed.
 */
package com.example.cafe_manager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val activity = startApp()
    /**
     * selectRestore is expected to copy an accepted file here, so whether this file exists tells
     * whether anything is staged for applyRestore.
     */
    private val staged get() = File(activity.cacheDir, "cafe-restore.sqlite")

    private fun file(name: String) = File(activity.filesDir, name)

    /**
     * The call is sent first so that the picker is open before pick reads it; applyRestore opens
     * no picker, so no pick follows it.
     */
    private fun call(method: String, pick: File? = null): Answer =
        activity.send("cafe_manager/backup", method).also { if (method != "applyRestore") activity.pick(pick) }.await()

    @Test
    fun exportCopiesTheLiveDatabase() {
        execute(activity.liveDatabase, "INSERT INTO reminders (id, title, due_ms) VALUES (?, ?, ?)", 7, "شیر", 1)
        val answer = activity.send("cafe_manager/backup", "export")
        // The first export is still waiting on its picker, so a second export sent meanwhile is
        // refused with BUSY.
        assertEquals("BUSY", activity.send("cafe_manager/backup", "export").code)
        activity.pick(file("backup.sqlite"))
        assertEquals(true, answer.await().value)
        assertEquals(listOf("شیر"), query(file("backup.sqlite"), "SELECT title FROM reminders"))
        // A cancelled picker gives false rather than an error.
        assertEquals(false, call("export", null).value)
    }

    @Test
    fun selectRestoreKeepsOnlyAValidBackup() {
        assertEquals(true, call("selectRestore", makeDatabase(file("good.sqlite"))).value)
        // Rejecting this file also removes the good one staged just before it, so applyRestore
        // then has nothing to apply.
        val bad = call("selectRestore", makeDatabase(file("bad.sqlite"), 13, "DROP TABLE invoices"))
        assertEquals("BACKUP_ERROR" to "ساختار فایل پشتیبان کامل نیست", bad.code to bad.message)
        assertFalse(staged.exists())
        assertEquals("BACKUP_ERROR", call("applyRestore").code)
    }

    @Test
    fun validationWaivesOnlyWhatOlderVersionsLack() {
        val version = "نسخه فایل پشتیبان با برنامه سازگار نیست"
        val incomplete = "ساختار فایل پشتیبان کامل نیست"
        val oldUsers = arrayOf("is_admin", "access_sales", "access_management", "access_reports", "access_club", "access_reminders")
            .map { "ALTER TABLE users DROP COLUMN $it" }.toTypedArray()
        // Versions 8 and 16 are refused outright. Versions 9 and 12 may lack what their cases
        // drop, but a newer file that lacks one of those parts is refused. So is a table with the
        // wrong columns, or a row whose reference points to a missing row.
        val cases = listOf(
            Triple(8, arrayOf(), version),
            Triple(16, arrayOf(), version),
            Triple(9, arrayOf("DROP TABLE cafe_settings", "DROP TABLE employee_documents", "DROP TABLE purchase_documents",
                "DROP TABLE sale_documents", "DROP TABLE club_members", "DROP TABLE account_recovery",
                "ALTER TABLE invoices DROP COLUMN discount_rial", "ALTER TABLE purchase_invoices DROP COLUMN discount_rial", *oldUsers), null),
            Triple(12, arrayOf("DROP TABLE club_members", "ALTER TABLE invoices DROP COLUMN discount_rial", *oldUsers), null),
            Triple(10, arrayOf("DROP TABLE cafe_settings"), incomplete),
            Triple(12, arrayOf("DROP TABLE sale_documents"), incomplete),
            Triple(13, arrayOf("ALTER TABLE purchase_invoices DROP COLUMN discount_rial"), incomplete),
            Triple(14, arrayOf("DROP TABLE club_members"), incomplete),
            Triple(15, arrayOf("ALTER TABLE users DROP COLUMN access_club"), incomplete),
            Triple(15, arrayOf("DROP TABLE account_recovery", "CREATE TABLE account_recovery (code TEXT)"), incomplete),
            Triple(15, arrayOf("CREATE TABLE orders (reminder INTEGER REFERENCES reminders (id))", "INSERT INTO orders VALUES (3)"),
                "روابط اطلاعات فایل پشتیبان معتبر نیست"),
        )
        // Each case gets its own file, and a null message means the file was accepted. Only then
        // may the staged copy exist, so a refusal that follows an accepted case must also clear
        // it.
        cases.forEachIndexed { index, (version, changes, message) ->
            val answer = call("selectRestore", makeDatabase(file("case$index.sqlite"), version, *changes))
            assertEquals("case $index", message, answer.message)
            assertEquals("case $index", message == null, staged.exists())
        }
    }

    @Test
    fun applyRestoreSwapsTheDatabaseAndReschedulesReminders() {
        val future = System.currentTimeMillis() + 3_600_000
        execute(activity.liveDatabase, "INSERT INTO reminders (id, title, due_ms) VALUES (?, ?, ?)", 1, "قدیمی", future)
        activity.scheduleReminder(1, "قدیمی", future)
        val backup = makeDatabase(file("backup.sqlite"))
        // Id 2 is due ahead and still open, id 3 is done, and id 4 fell due at 1000 ms, so only id
        // 2 should get an alarm.
        execute(backup, "INSERT INTO reminders (id, title, due_ms, done) VALUES (?, ?, ?, 0), (?, ?, ?, 1), (?, ?, ?, 0)",
            2, "آینده", future, 3, "انجام‌شده", future, 4, "گذشته", 1000)
        val selected = activity.send("cafe_manager/backup", "selectRestore").also { activity.pick(backup) }
        assertEquals("BUSY", activity.send("cafe_manager/backup", "applyRestore").code)
        assertEquals(true, selected.await().value)
        assertEquals(null, call("applyRestore").value)
        assertEquals(listOf("2", "3", "4"), query(activity.liveDatabase, "SELECT id FROM reminders ORDER BY id"))
        // The old alarm for id 1 is gone, and ids 3 and 4 get none.
        assertEquals(listOf(2), scheduledAlarms().map { it.intent.getIntExtra("id", -1) })
        // No file is left in the database directory whose name starts with cafe_manager., other
        // than the database itself.
        assertEquals(listOf("cafe_manager.db"), activity.liveDatabase.parentFile!!.list()!!.filter { it.startsWith("cafe_manager.") })
        // The staged copy is used up by the first apply, so a second apply finds nothing selected.
        assertEquals("فایل پشتیبان انتخاب نشده است", call("applyRestore").message)
    }
}
