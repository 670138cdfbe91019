/*
 * The start: launches MainActivity under Robolectric on a live database made from the schema,
 * sends "export" on "cafe_manager/backup" as the Dart side does, answers the picker with a file and
 * prints the answer and the size written. Run it with mvn test -Dtest=StartExample [-Dbackup=PATH].
 */
package com.example.cafe_manager

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun exportBackup() {
        val file = File(System.getProperty("backup") ?: "target/cafe-backup.sqlite").absoluteFile
        val activity = startApp()
        val answer = activity.send("cafe_manager/backup", "export")
        activity.pick(file)
        println("export answered ${answer.await().value ?: answer.message}; ${file.length()} bytes written to $file")
    }
}
