/*
 * Plays the hosts' part for the tests and the start example: the Flutter side, which makes the live
 * database on its first run and calls the channels, and the document picker.
 */
package com.example.cafe_manager

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import java.io.File

/** Makes a database at file from the shipped schema, at version, then runs changes on it. */
fun makeDatabase(file: File, version: Int = 15, vararg changes: String): File {
    val schema = RuntimeEnvironment.getApplication().assets.open("schema.sql").reader().readText()
    file.parentFile!!.mkdirs()
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
        (schema.split(';').filter { it.isNotBlank() } + changes).forEach(db::execSQL)
        db.version = version
    }
    return file
}

fun execute(file: File, sql: String, vararg arguments: Any) =
    SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use { it.execSQL(sql, arguments) }

/** Each row that sql selects from file, its columns joined by |. */
fun query(file: File, sql: String, vararg arguments: String): List<String> =
    SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
        db.rawQuery(sql, arguments).use { rows -> List(rows.count) { rows.moveToNext(); List(rows.columnCount, rows::getString).joinToString("|") } }
    }

val Context.liveDatabase: File get() = getDatabasePath("cafe_manager.db")

/**
 * Starts MainActivity on the live database, which is made from the schema first if absent. Android's
 * clock, which android.icu reads, is set to the real one that the app's own code reads.
 */
fun startApp(): MainActivity {
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    RuntimeEnvironment.getApplication().liveDatabase.let { if (!it.exists()) makeDatabase(it) }
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** A channel's answer, as the Dart side receives it. */
class Answer : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun success(result: Any?) { value = result; answered = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { code = errorCode; message = errorMessage; answered = true }
    override fun notImplemented() { code = "notImplemented"; answered = true }

    /** Waits for an answer from a background task, running what it posts to the main thread. */
    fun await(): Answer {
        val end = System.currentTimeMillis() + 20_000
        while (!answered && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return this
    }
}

fun MainActivity.send(channel: String, method: String, arguments: Map<String, Any?>? = null): Answer =
    Answer().also { flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), it) }

fun scheduledAlarms(): List<ScheduledAlarm> =
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java)).scheduledAlarms

val ScheduledAlarm.intent: Intent get() = shadowOf(operation).savedIntent

/** Answers the open document picker with file, or cancels it when file is null. */
fun MainActivity.pick(file: File?) {
    val started = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(started.intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, file?.let { Intent().setData(Uri.fromFile(it)) })
}
