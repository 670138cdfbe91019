/*
 * Checks the reminders channel and the birthday rules against Robolectric's alarm and notification
 * shadows. Expected due times are worked out here at 09:00 with an ICU Persian calendar, and each
 * case compares the stored row, as title|due|done, and the armed alarm against them.
 */
package com.example.cafe_manager

import android.app.Notification
import android.app.NotificationManager
import android.icu.util.Calendar
import android.icu.util.ULocale
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val activity = startApp()
    private val persian = ULocale("fa_IR@calendar=persian")

    /**
     * Reminder calls answer at once, so no await is needed.
     */
    private fun remind(method: String, vararg arguments: Pair<String, Any>) =
        activity.send("cafe_manager/reminders", method, mapOf(*arguments))

    private fun fire(id: Int) {
        // Sends the alarm's PendingIntent, then idles the main looper so that the receiver it
        // targets runs before the test goes on.
        scheduledAlarms().single { it.intent.getIntExtra("id", -1) == id }.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A club member whose birthday reminder is id, beside a done reminder row of that id. */
    private fun member(id: Int, birthday: String, name: String = "مریم") {
        // A done row with due 0 and a placeholder title, so any rescheduling shows up as a change.
        execute(activity.liveDatabase, "INSERT INTO reminders (id, title, due_ms, done) VALUES (?, ?, ?, ?)", id, "قدیمی", 0, 1)
        execute(activity.liveDatabase, "INSERT INTO club_members (name, phone, birthday, birthday_reminder, reminder_id) VALUES (?, ?, ?, ?, ?)",
            name, "09120000000", birthday, 1, id)
    }

    private fun reminder(id: Int) = query(activity.liveDatabase, "SELECT title, due_ms, done FROM reminders WHERE id=?", "$id").single()

    /** The Persian date offset days from today. */
    private fun day(offset: Int) = Calendar.getInstance(persian).apply { add(Calendar.DAY_OF_MONTH, offset) }

    /** 09:00 on a Persian date, or null where that date does not exist. */
    private fun at9(year: Int, month: Int, day: Int): Long? = try {
        // The month is 0-based, hence month - 1, and clear() zeroes the seconds and milliseconds.
        // With leniency off, 30 Esfand in a non-leap year throws instead of rolling over.
        Calendar.getInstance(persian).apply { isLenient = false; clear(); set(year, month - 1, day, 9, 0) }.timeInMillis
    } catch (_: IllegalArgumentException) { null }

    /**
     * The year is fixed in the past, so only the month and day set the next birthday; neither is
     * padded, as in 1370/5/2.
     */
    private fun birthday(date: Calendar) = "1370/${date.get(Calendar.MONTH) + 1}/${date.get(Calendar.DAY_OF_MONTH)}"

    private fun at9(date: Calendar) = at9(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH))

    @Test
    fun scheduleSetsOneAlarmPerIdThatCancelRemoves() {
        val due = System.currentTimeMillis() + 60_000
        remind("schedule", "id" to 5, "title" to "سفارش", "due" to due + 5_000)
        // Scheduling id 5 again replaces its alarm, so one alarm remains, with the second title
        // and due time.
        assertEquals(true, remind("schedule", "id" to 5, "title" to "خرید شیر", "due" to due).answered)
        val alarm = scheduledAlarms().single()
        assertEquals(due, alarm.triggerAtMs)
        assertEquals(ReminderReceiver::class.java.name, alarm.intent.component!!.className)
        assertEquals(5 to "خرید شیر", alarm.intent.getIntExtra("id", -1) to alarm.intent.getStringExtra("title"))
        remind("cancel", "id" to 5)
        assertEquals(0, scheduledAlarms().size)
    }

    @Test
    fun firedAlarmShowsTheReminder() {
        remind("schedule", "id" to 6, "title" to "تمدید اجاره", "due" to System.currentTimeMillis() + 60_000)
        fire(6)
        val manager = shadowOf(activity.getSystemService(NotificationManager::class.java))
        assertEquals("تمدید اجاره", manager.getNotification(6).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun birthdayIsRearmedFromTheChannelAndTheFiredAlarm() {
        member(9, birthday(day(1)))
        assertEquals(true, remind("rescheduleBirthday", "id" to 9).answered)
        // The title is a fixed prefix followed by the member's name, due at 09:00 tomorrow and not
        // done.
        val expected = "تولد مریم|${at9(day(1))}|0"
        assertEquals(expected, reminder(9))
        assertEquals(at9(day(1)), scheduledAlarms().single().triggerAtMs)
        // Marks the row done with due 0, so the fired alarm must rewrite it to the same next
        // birthday, which shows that the receiver re-arms it too.
        execute(activity.liveDatabase, "UPDATE reminders SET due_ms=?, done=? WHERE id=?", 0, 1, 9)
        fire(9)
        assertEquals(expected, reminder(9))
    }

    @Test
    fun birthdayRules() {
        // Past this year: next year's date. Day 29 at most, which every year has.
        val yesterday = day(-1)
        val pastDay = minOf(yesterday.get(Calendar.DAY_OF_MONTH), 29)
        // A blank name makes the title fall back to the phone number.
        member(1, "1360/${yesterday.get(Calendar.MONTH) + 1}/$pastDay", name = " ")
        rescheduleBirthday(activity, 1)
        assertEquals("تولد 09120000000|${at9(yesterday.get(Calendar.YEAR) + 1, yesterday.get(Calendar.MONTH) + 1, pastDay)}|0", reminder(1))
        // 30 Esfand: the next leap year in which it is still ahead.
        member(2, "1375/12/30")
        rescheduleBirthday(activity, 2)
        val thisYear = day(0).get(Calendar.YEAR)
        // 30 Esfand exists only in leap years, so the expected due time is that date in the first
        // of the next nine years that has it and where it still lies ahead.
        val leap = (thisYear..thisYear + 8).mapNotNull { at9(it, 12, 30) }.first { it > System.currentTimeMillis() }
        assertEquals("تولد مریم|$leap|0", reminder(2))
        // A part that is not a digit: nothing changes.
        member(3, "1370/5/2x")
        rescheduleBirthday(activity, 3)
        // The placeholder row stays as it was written, and id 3 gets no alarm.
        assertEquals("قدیمی|0|1", reminder(3))
        // A lead of one day.
        execute(activity.liveDatabase, "INSERT INTO message_templates (id, body) VALUES (?, ?)", "__club_birthday_lead", "1")
        member(4, birthday(day(2)))
        rescheduleBirthday(activity, 4)
        assertEquals("تولد مریم|${at9(day(1))}|0", reminder(4))
        assertEquals(setOf(1, 2, 4), scheduledAlarms().map { it.intent.getIntExtra("id", -1) }.toSet())
    }
}
