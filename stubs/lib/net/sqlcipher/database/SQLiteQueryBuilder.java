/*
 * Stand-in for SQLCipher's SQLiteQueryBuilder, which no registry serves for this JVM: Android's
 * SQLiteQueryBuilder, querying the database inside the SQLiteDatabase stand-in.
 */
package net.sqlcipher.database;

import net.sqlcipher.Cursor;

public class SQLiteQueryBuilder extends android.database.sqlite.SQLiteQueryBuilder {

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection,
            String[] selectionArgs, String groupBy, String having, String sortOrder) {
        return new Cursor(query(db.db, projectionIn, selection, selectionArgs, groupBy, having,
                sortOrder));
    }
}
