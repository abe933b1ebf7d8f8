/*
 * Stand-in for SQLCipher's Cursor, which no registry serves for this JVM: an Android CursorWrapper
 * over the cursor that android.database.sqlite gives.
 */
package net.sqlcipher;

import android.database.CursorWrapper;

public class Cursor extends CursorWrapper {

    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
