/*
 * Computes and re-arms club members' birthday alarms on the Persian calendar. All alarms are built
 * by one PendingIntent helper keyed by reminder id, so scheduling replaces and cancelling removes
 * the same alarm. rescheduleBirthday reads the member and lead-day setting, finds the next future
 * birthday time, stores it in reminders, then schedules it.
 */
package com.example.cafe_manager

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.icu.util.Calendar
import android.icu.util.ULocale

/**
 * Shows a fired reminder as a notification under its id, then re-arms it if it is a club member's
 * birthday reminder.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra("id", 0)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel("reminders", "یادآورها", NotificationManager.IMPORTANCE_HIGH))
        manager.notify(id, Notification.Builder(context, "reminders")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(intent.getStringExtra("title"))
            .setAutoCancel(true)
            .build())
        rescheduleBirthday(context, id)
    }
}

/**
 * The id is the request code; extras are ignored when PendingIntents are matched, so
 * cancelReminder's empty title still matches, and FLAG_UPDATE_CURRENT installs the newest extras.
 */
private fun reminderIntent(context: Context, id: Int, title: String = ""): PendingIntent =
    PendingIntent.getBroadcast(
        context,
        id,
        Intent(context, ReminderReceiver::class.java).putExtra("id", id).putExtra("title", title),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

fun scheduleReminder(context: Context, id: Int, title: String, due: Long) {
    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // RTC_WAKEUP takes wall-clock milliseconds; this variant still fires during Doze, but not at
    // an exact moment.
    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, reminderIntent(context, id, title))
}

fun cancelReminder(context: Context, id: Int) {
    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    am.cancel(reminderIntent(context, id))
}

// زمانِ یادآورِ تولدِ بعدیِ عضوِ باشگاه را (در تقویم شمسی) حساب می‌کند،
// رکورد [reminderId] را به‌روز می‌کند و زنگ را دوباره تنظیم می‌کند.
internal fun rescheduleBirthday(context: Context, reminderId: Int) {
    val dbFile = context.getDatabasePath("cafe_manager.db")
    if (!dbFile.exists()) return
    val db = try {
        SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READWRITE)
    } catch (_: Exception) {
        return
    }
    try {
        // use closes the connection on every exit, including the early returns inside.
        db.use { conn ->
            conn.rawQuery(
                "SELECT name,phone,birthday FROM club_members WHERE reminder_id=? AND birthday_reminder=1",
                arrayOf(reminderId.toString())
            ).use { c ->
                if (!c.moveToFirst()) return
                // A blank name falls back to the phone column.
                val name = c.getString(0).ifBlank { c.getString(1) }
                // تاریخ تولد به شکل «سال/ماه/روز»؛ هر بخش فقط از رقم تشکیل شده است.
                val yearMonthDay = c.getString(2).split('/').map { part ->
                    part.map { Character.digit(it, 10) }.fold(0) { acc, digit ->
                        require(digit >= 0) { "date" }
                        // A non-digit character makes require throw, which the outer catch
                        // swallows, so nothing is rescheduled.
                        acc * 10 + digit
                    }
                }
                if (yearMonthDay.size != 3) return
                // اگر مقدارِ این قالب «1» باشد، یادآور یک روز زودتر زده می‌شود.
                val leadDays = if (conn.rawQuery(
                        "SELECT body FROM message_templates WHERE id='__club_birthday_lead'",
                        null
                    ).use { d -> d.moveToFirst() && d.getString(0) == "1" }
                ) 1 else 0

                val nowMs = System.currentTimeMillis()
                val thisYear = Calendar.getInstance(ULocale("fa_IR@calendar=persian")).get(Calendar.YEAR)
                // Nine years are tried because a date such as 30 Esfand exists only in leap years.
                for (year in thisYear..(thisYear + 8)) {
                    val celebration = Calendar.getInstance(ULocale("fa_IR@calendar=persian")).apply {
                        isLenient = false
                        clear()
                        set(Calendar.YEAR, year)
                        set(Calendar.MONTH, yearMonthDay[1] - 1)
                        set(Calendar.DAY_OF_MONTH, yearMonthDay[2])
                        set(Calendar.HOUR_OF_DAY, 9)
                    }
                    // تاریخِ نامعتبر در آن سال (مثلاً ۳۰ اسفند در سالِ غیرکبیسه) رد می‌شود.
                    val dueMs = try {
                        // Reading the time first makes the non-lenient calendar reject bad fields
                        // before add shifts the date; a lead of 1 on 1 Farvardin gives the last
                        // day of Esfand at 09:00.
                        celebration.timeInMillis
                        celebration.add(Calendar.DAY_OF_MONTH, -leadDays)
                        celebration.timeInMillis
                    } catch (_: IllegalArgumentException) {
                        continue
                    }
                    // The first year whose time is still ahead wins; once today's 09:00 has
                    // passed, next year is used.
                    if (dueMs > nowMs) {
                        val title = "تولد $name"
                        // done=0 re-opens a reminder already marked done.
                        conn.execSQL(
                            "UPDATE reminders SET title=?,due_ms=?,done=0 WHERE id=?",
                            arrayOf<Any>(title, dueMs, reminderId)
                        )
                        scheduleReminder(context, reminderId, title, dueMs)
                        break
                    }
                }
            }
        }
    } catch (_: Exception) {
    }
}
