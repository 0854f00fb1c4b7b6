/*
 * Keeps chat history in chat.db, in two tables with one schema, chat and chat_family, on a single
 * shared connection. Rows come back in autoincrement _id order, which is insertion order with the
 * oldest first. queryPage reads a window with LIMIT and OFFSET, and deleteExcess trims the n
 * smallest ids. DaoUtilsStore is a lazily built singleton, so Utils.init must already have run.
 */
package com.dallenia.star.db

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.dallenia.star.baselib.utils.Utils

class ChatEntity(val sender: String?, val text: String?)

open class ChatDaoUtils(val db: SQLiteDatabase, val table: String) {
    init {
        // The table name is spliced into the SQL, so it must be a plain identifier; the table is
        // created on first construction.
        db.execSQL("CREATE TABLE IF NOT EXISTS $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT, text TEXT)")
    }

    fun count() = DatabaseUtils.queryNumEntries(db, table)

    // Deletes the n oldest rows.
    fun deleteExcess(n: Int) = db.delete(table, "_id IN (SELECT _id FROM $table ORDER BY _id LIMIT ?)", arrayOf("$n")) > 0

    fun queryPage(offset: Int, limit: Int) =
        db.rawQuery("SELECT sender, text FROM $table ORDER BY _id LIMIT ? OFFSET ?", arrayOf("$limit", "$offset")).use {
            // Builds the list by moving the cursor to each position in turn; column 0 is sender
            // and column 1 is text.
            List(it.count) { i -> it.moveToPosition(i); ChatEntity(it.getString(0), it.getString(1)) }
        }

    /**
     * SQLite treats a negative LIMIT as no limit, so this returns every row.
     */
    fun queryAll() = queryPage(0, -1)
}

class ChatFamilyDaoUtils(db: SQLiteDatabase, table: String) : ChatDaoUtils(db, table) {
    fun deleteFamilyExcess(n: Int) = deleteExcess(n)
}

class DaoUtilsStore private constructor() {
    /**
     * Utils.getApp throws if Utils.init has not run, so the first getInstance call must come after
     * app start.
     */
    private val db = Utils.getApp().openOrCreateDatabase("chat.db", Context.MODE_PRIVATE, null)
    val chatDaoUtils = ChatDaoUtils(db, "chat")
    val chatFamilyDaoUtils = ChatFamilyDaoUtils(db, "chat_family")

    companion object {
        private val sInstance by lazy { DaoUtilsStore() }

        fun getInstance() = sInstance
    }
}
