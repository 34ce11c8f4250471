package app.valdero.main.di.service

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import org.json.JSONArray

/** The job queue, in a SQLite table of the app's own, so every container and process sees it. */
class JobsManager(context: Context) : SQLiteOpenHelper(context, "jobs.db", null, 1) {

    // Row id of the last job handed out by getNewJobs / serializeNewJobs.
    private var lastReadId = 0L

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE jobs (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, payload TEXT, timestamp INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun addJob(name: String, payload: String) {
        writableDatabase.insert("jobs", null, ContentValues().apply {
            put("name", name)
            put("payload", payload)
            put("timestamp", (System.currentTimeMillis() / 1000).toInt())
        })
    }

    fun getJobs() = readAfter(0L)

    fun getNewJobs(): WritableNativeArray = readAfter(lastReadId) { lastReadId = it }

    fun serializeNewJobs(): String = JSONArray(getNewJobs()).toString()

    fun deleteJobsTill(timestamp: Int) {
        writableDatabase.delete("jobs", "timestamp <= ?", arrayOf(timestamp.toString()))
    }

    fun clearJobs() {
        writableDatabase.delete("jobs", null, null)
    }

    /** Jobs after the given row id, oldest first; each row's id goes to [onRow]. */
    private fun readAfter(id: Long, onRow: (Long) -> Unit = {}): WritableNativeArray {
        val jobs = WritableNativeArray()
        readableDatabase.rawQuery(
            "SELECT id, name, payload, timestamp FROM jobs WHERE id > ? ORDER BY id", arrayOf(id.toString())
        ).use {
            while (it.moveToNext()) {
                onRow(it.getLong(0))
                jobs.pushMap(WritableNativeMap().apply {
                    putString("name", it.getString(1))
                    putString("payload", it.getString(2))
                    putInt("timestamp", it.getInt(3))
                })
            }
        }
        return jobs
    }
}
