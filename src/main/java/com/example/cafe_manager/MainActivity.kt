/*
 * The app's only Activity: the Flutter screens call into it over two method channels, one for
 * backup and restore through BackupController and one for reminder alarms.
 */
package com.example.cafe_manager

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private val backup = BackupController(this)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "cafe_manager/backup").setMethodCallHandler(backup::handle)
        // due is in epoch milliseconds; Dart sends it as an Int or a Long by its size.
        MethodChannel(messenger, "cafe_manager/reminders").setMethodCallHandler { call, result ->
            val id = call.argument<Int>("id")
            when (call.method) {
                "schedule" -> scheduleReminder(id!!, call.argument<String>("title")!!, call.argument<Number>("due")!!.toLong())
                "cancel" -> cancelReminder(id!!)
                "rescheduleBirthday" -> rescheduleBirthday(this, id!!)
                else -> return@setMethodCallHandler result.notImplemented()
            }
            result.success(null)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        backup.onActivityResult(requestCode, resultCode, data)
    }

    fun scheduleReminder(id: Int, title: String, due: Long) = scheduleReminder(this, id, title, due)

    fun cancelReminder(id: Int) = cancelReminder(this, id)
}
