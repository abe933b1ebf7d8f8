/*
 * Stand-in for SQLCipher's DatabaseUtils, which no registry serves for this JVM: only its
 * InsertHelper, which writes each row through the SQLiteDatabase stand-in.
 */
package net.sqlcipher;

import android.content.ContentValues;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseUtils {

    public static class InsertHelper {

        private final SQLiteDatabase db;
        private final String tableName;

        public InsertHelper(SQLiteDatabase db, String tableName) {
            this.db = db;
            this.tableName = tableName;
        }

        /**
         * Inserts the row, replacing one that clashes on a unique key, and returns its row id. A
         * row that can't be written throws, so the caller's transaction is not marked successful.
         */
        public long replace(ContentValues values) {
            return db.insertWithOnConflict(tableName, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }

        public void close() {
        }
    }
}
