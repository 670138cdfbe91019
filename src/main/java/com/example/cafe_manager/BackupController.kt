/*
 * Backs up and restores the app's SQLite database for Flutter calls, using the device document
 * picker. An export or restore-selection call stores its channel result in pending and opens a
 * picker. onActivityResult then takes that result back and runs the file work on a background
 * thread through runTask, which replies on the UI thread. Restoring takes two calls: selectRestore
 * copies and validates the chosen file into a staged cache file, and applyRestore later swaps it
 * in for the live database by renaming files and then reschedules reminders. Only one picker
 * round-trip can be outstanding at a time.
 */
package com.example.cafe_manager

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BackupController(private val activity: MainActivity) {
    /**
     * Result of the call waiting on the picker. It is set when a picker launches and cleared by
     * onActivityResult or a launch failure, and handle answers BUSY while it is set.
     */
    private var pending: MethodChannel.Result? = null
    /**
     * Method name of the waiting call, used to choose between export and selectRestore once a
     * document comes back.
     */
    private var action: String? = null
    /**
     * Set while a runTask block copies, validates or swaps files, so handle answers BUSY until it
     * has replied.
     */
    private var running = false

    /**
     * Staged restore copy written by selectRestore and consumed by applyRestore; the path is
     * rebuilt on every access.
     */
    private val stagedFile get() = File(activity.cacheDir, "cafe-restore.sqlite")

    private val databaseFile get() = activity.getDatabasePath("cafe_manager.db")

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        if (pending != null || running) {
            result.error("BUSY", "عملیات دیگری در حال اجرا است", null)
            return
        }
        // If launching a picker throws, the catch clears pending and action so later calls are not
        // refused as busy.
        try {
            when (call.method) {
                "export" -> {
                    // The suggested file name carries a yyyyMMdd-HHmmss timestamp, and Locale.US
                    // keeps its digits ASCII whatever the device locale.
                    val name = "cafe-backup-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".sqlite"
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/octet-stream")
                        .putExtra(Intent.EXTRA_TITLE, name)
                    // The result is stored rather than answered; onActivityResult replies once the
                    // picker returns.
                    pending = result
                    action = call.method
                    activity.startActivityForResult(intent, REQUEST_CODE)
                }
                "selectRestore" -> {
                    // Any earlier staged file is removed before picking, so a cancelled pick
                    // leaves nothing for applyRestore to apply.
                    stagedFile.delete()
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*")
                    pending = result
                    action = call.method
                    activity.startActivityForResult(intent, REQUEST_CODE)
                }
                "applyRestore" -> runTask(result) { applyRestore(); null }
                else -> result.notImplemented()
            }
        } catch (error: Exception) { pending = null; action = null; result.error("BACKUP_ERROR", error.message, null) }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes are ignored, and so is a picker return with no waiting result.
        if (requestCode != REQUEST_CODE) return
        val result = pending ?: return
        val selected = data?.data
        val selectedAction = action
        // The picker state is cleared here; runTask keeps later calls busy until the copy has
        // answered.
        pending = null; action = null
        // A cancelled picker or a missing URI answers false rather than an error; completed work
        // answers true.
        if (resultCode != Activity.RESULT_OK || selected == null) { result.success(false); return }
        runTask(result) { if (selectedAction == "export") export(selected) else selectRestore(selected); true }
    }

    /**
     * Runs block on a new thread and posts its value, or the exception message, back to the
     * Flutter result on the UI thread, where channel results must be answered. running stays set
     * until then.
     */
    private fun runTask(result: MethodChannel.Result, block: () -> Any?) =
        Thread {
            try { val value = block(); activity.runOnUiThread { running = false; result.success(value) } }
            catch (error: Exception) { activity.runOnUiThread { running = false; result.error("BACKUP_ERROR", error.message, null) } }
        }.also { running = true }.start()

    private fun export(destination: Uri) {
        val temporary = File(activity.cacheDir, "cafe-export.sqlite")
        temporary.delete()
        try {
            // VACUUM INTO writes a compacted, self-contained copy of the live database, and it
            // fails if the target already exists, which is why the temporary file is deleted
            // first.
            SQLiteDatabase.openDatabase(databaseFile.path, null, SQLiteDatabase.OPEN_READWRITE).use {
                it.execSQL("VACUUM INTO ?", arrayOf(temporary.path))
            }
            // Mode wt truncates the chosen document so a longer earlier file leaves no trailing
            // bytes; a null stream becomes an error.
            activity.contentResolver.openOutputStream(destination, "wt")?.use { out ->
                temporary.inputStream().use { it.copyTo(out) }
            } ?: throw IllegalStateException("نوشتن فایل انتخاب‌شده ممکن نیست")
        } finally { temporary.delete() }
    }

    private fun selectRestore(source: Uri) {
        stagedFile.delete()
        try {
            activity.contentResolver.openInputStream(source)?.use { input ->
                stagedFile.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    // Counts bytes as they arrive, capping the copy at 512 × 1024 × 1024 =
                    // 536,870,912 bytes; the read that pushes the total past that limit throws
                    // before its chunk is written.
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > 512L * 1024 * 1024) throw IllegalArgumentException("فایل پشتیبان بیش از حد بزرگ است")
                        output.write(buffer, 0, read)
                    }
                    // Flushes the staged copy to storage before it is opened for validation.
                    output.fd.sync()
                }
            } ?: throw IllegalStateException("فایل خوانده نشد")
            // Only a file that passes validation is kept; any copy or check failure deletes the
            // staged file and rethrows.
            validate(stagedFile)
        } catch (error: Exception) { stagedFile.delete(); throw error }
    }

    /**
     * Maps each user table of db to its column names, skipping internal sqlite_ tables.
     */
    private fun tables(db: SQLiteDatabase): Map<String, Set<String>> = buildMap {
        db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'", null).use { tableRows ->
            while (tableRows.moveToNext()) {
                val table = tableRows.getString(0)
                require(table.matches(Regex("^[A-Za-z_][A-Za-z0-9_]*$"))) { "نام جدول نامعتبر است" }
                val columns = mutableSetOf<String>()
                db.rawQuery("PRAGMA table_info(\"$table\")", null).use { columnRows ->
                    while (columnRows.moveToNext()) columns.add(columnRows.getString(1))
                }
                put(table, columns)
            }
        }
    }

    private fun validate(file: File) {
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { backup ->
            SQLiteDatabase.openDatabase(databaseFile.path, null, SQLiteDatabase.OPEN_READONLY).use { current ->
                // Only backups from schema 9 up to the current schema are accepted.
                if (backup.version !in 9..current.version || current.version != 15) throw IllegalArgumentException("نسخه فایل پشتیبان با برنامه سازگار نیست")
                // integrity_check must return exactly one row reading ok; any listed problem fails
                // the check.
                backup.rawQuery("PRAGMA integrity_check", null).use { require(it.moveToFirst() && it.getString(0) == "ok" && !it.moveToNext()) { "فایل پشتیبان آسیب دیده است" } }
                // foreign_key_check returns one row per broken reference, so any row at all fails.
                backup.rawQuery("PRAGMA foreign_key_check", null).use { require(!it.moveToFirst()) { "روابط اطلاعات فایل پشتیبان معتبر نیست" } }
                val currentTables = tables(current)
                val backupTables = tables(backup)
                // Every live table must exist in the backup with at least its columns, and extra
                // backup tables or columns are allowed. For example, a version 12 backup may lack
                // discount_rial in both invoice tables, the users access columns and club_members,
                // but must have the three document tables.
                require(currentTables.all { (table, currentColumns) ->
                    val backupColumns = backupTables[table]
                    val comparableCurrent = if (backup.version < 13 && table in setOf("invoices", "purchase_invoices")) currentColumns - "discount_rial" else currentColumns
                    // Access columns are not required in the users table of backups older than schema 15.
                    val comparableColumns = if (backup.version < 15 && table == "users")
                        comparableCurrent - setOf("is_admin", "access_sales", "access_management", "access_reports", "access_club", "access_reminders")
                    else comparableCurrent
                    // account_recovery may be absent at any version but must be complete if
                    // present, and cafe_settings is waived only for version 9. Any other missing
                    // table makes backupColumns null and fails.
                    table == "account_recovery" && table !in backupTables || backup.version == 9 && table == "cafe_settings" || backup.version < 12 && table in setOf("employee_documents", "purchase_documents", "sale_documents") || backup.version < 14 && table == "club_members" || backupColumns?.containsAll(comparableColumns) == true
                }) { "ساختار فایل پشتیبان کامل نیست" }
            }
        }
    }

    /**
     * Reads every reminder id from the given database file, or returns none if the file does not
     * exist.
     */
    private fun reminderIds(file: File): List<Int> {
        if (!file.exists()) return emptyList()
        return mutableListOf<Int>().also { ids ->
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { database ->
                database.rawQuery("SELECT id FROM reminders", null).use { rows ->
                    while (rows.moveToNext()) ids.add(rows.getInt(0))
                }
            }
        }
    }

    private fun applyRestore() {
        require(stagedFile.isFile) { "فایل پشتیبان انتخاب نشده است" }
        val database = databaseFile
        val incoming = File(database.parentFile, "cafe_manager.incoming")
        val previous = File(database.parentFile, "cafe_manager.before-restore")
        val wal = File(database.path + "-wal")
        val shm = File(database.path + "-shm")
        val previousWal = File(database.parentFile, "cafe_manager.before-restore-wal")
        val previousShm = File(database.parentFile, "cafe_manager.before-restore-shm")
        // Ids are read from the live database before the swap, because afterwards only the
        // restored rows are visible.
        val previousReminderIds = reminderIds(database)
        // Leftover before-restore files stop the restore, so they are never overwritten.
        require(!previous.exists() && !previousWal.exists() && !previousShm.exists()) { "نسخه بازیابی‌نشده قبلی وجود دارد؛ ابتدا آن را بررسی کنید" }
        incoming.delete()
        // The staged file is copied rather than moved, so it still exists for another attempt if
        // the swap fails.
        stagedFile.inputStream().use { input -> incoming.outputStream().use { output -> input.copyTo(output); output.fd.sync() } }
        var movedDatabase = false
        var movedWal = false
        var movedShm = false
        try {
            // The WAL and SHM sidecars move aside with the database, so the restored file is never
            // paired with the old database's log.
            if (wal.exists()) { check(wal.renameTo(previousWal)); movedWal = true }
            if (shm.exists()) { check(shm.renameTo(previousShm)); movedShm = true }
            // The flags record which renames happened, so the catch undoes only those. For
            // example, if only the final rename fails, the old database, WAL and SHM all move
            // back.
            if (!database.renameTo(previous).also { movedDatabase = it }) throw IllegalStateException("نگهداری نسخه قبلی ممکن نیست")
            if (!incoming.renameTo(database)) throw IllegalStateException("جایگزینی پایگاه داده ممکن نیست")
        } catch (error: Exception) {
            // Clears whatever sits at the live path before the old database is renamed back.
            if (movedDatabase) { database.delete(); previous.renameTo(database) }
            if (movedWal) previousWal.renameTo(wal)
            if (movedShm) previousShm.renameTo(shm)
            incoming.delete(); throw error
        }
        try {
            // Old alarms are cancelled first; then only unfinished reminders due after now are
            // scheduled from the restored data.
            previousReminderIds.forEach { activity.cancelReminder(it) }
            SQLiteDatabase.openDatabase(database.path, null, SQLiteDatabase.OPEN_READONLY).use { restored ->
                restored.rawQuery("SELECT id,title,due_ms FROM reminders WHERE done=0 AND due_ms>?", arrayOf("${System.currentTimeMillis()}")).use { rows ->
                    while (rows.moveToNext()) activity.scheduleReminder(rows.getInt(0), rows.getString(1), rows.getLong(2))
                }
            }
        } catch (_: Exception) {
            // Rescheduling reminders is best effort; the restore itself has already succeeded.
        }
        // The previous copies are deleted only after a successful swap, which also lets the
        // leftover check pass on the next restore.
        previous.delete(); previousWal.delete(); previousShm.delete(); stagedFile.delete()
    }

    /**
     * Request code that links the picker's return to this controller in onActivityResult.
     */
    companion object { private const val REQUEST_CODE = 8172 }
}
