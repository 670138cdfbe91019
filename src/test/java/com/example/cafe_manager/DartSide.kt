/*
 * Plays the hosts' part for the tests and the start example: the Flutter side, which makes the live
 * database on its first run and calls the channels, and the document picker.
 */
package com.example.cafe_manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Makes cafe_manager.db from the shipped schema if it is absent. */
fun createLiveDatabase(context: Context) {
    if (context.getDatabasePath("cafe_manager.db").exists()) return
    val schema = context.assets.open("schema.sql").reader().readText()
    context.openOrCreateDatabase("cafe_manager.db", 0, null).use { db ->
        schema.split(';').filter { it.isNotBlank() }.forEach(db::execSQL)
    }
}

fun startApp(): MainActivity {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    createLiveDatabase(controller.get())
    return controller.setup().get()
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

/** Answers the open document picker with file, or cancels it when file is null. */
fun MainActivity.pick(file: File?) {
    val started = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(started.intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, file?.let { Intent().setData(Uri.fromFile(it)) })
}
