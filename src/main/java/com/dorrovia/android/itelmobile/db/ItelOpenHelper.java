/*
 * Opens the SQLCipher database file itel.db, building the schema from ItelSchema.SCHEMA on
 * creation and rebuilding it when the stored version is older.
 */
package com.dorrovia.android.itelmobile.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ItelOpenHelper extends SQLiteOpenHelper {


    public ItelOpenHelper(Context context) {
        super(context,"itel.db",null, ItelSchema.SCHEMA.version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ItelSchema.SCHEMA.create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration is done: the schema is dropped and then recreated by onCreate.
        ItelSchema.SCHEMA.drop(db);
        onCreate(db);

    }

}
