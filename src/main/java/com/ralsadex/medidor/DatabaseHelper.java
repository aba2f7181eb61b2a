/*
 * Creates the ntmedidor SQLite database at version 1 by running the create table statements read
 * line by line from the raw tablas resource.
 */
package com.ralsadex.medidor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class DatabaseHelper extends SQLiteOpenHelper{

    private static final String TAG = "DatabaseHelper";

    public final static String DATABASE_NAME = "ntmedidor";

    private Context context;

    public DatabaseHelper(Context context) {
        super( context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e(TAG, "onCreate");
        String query;

        try
        {
            // Ejecuta cada linea "create table" del recurso de tablas
            BufferedReader in = new BufferedReader(new InputStreamReader(this.context.getResources().openRawResource(R.raw.tablas)));
            // Each statement must fit on one line starting with lowercase "create table"; every
            // other line is skipped. Any exception, while reading or in SQL, ends the loop and
            // leaves any remaining tables uncreated.
            while((query = in.readLine() ) != null)
            {
                if(query.length() >0) {
                    if(query.startsWith("create table")) {
                        Log.e(TAG, query);
                        db.execSQL(query);
                    }
                }
            }
            in.close();
        }
        catch (Exception ex ) {
            Log.e(TAG, "Error onCreate");
        }
    }

    /**
     * Upgrades do nothing, so a database is built from tablas only once, when it is first created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {

    }
}
