package com.proyecto.emilioj.diaweb3.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local database "DBChats". It holds the chat list order ('orden'), the code and name of every
 * chat ('chatCod') and the parts of files still arriving ('datos'). Each chat's own message table,
 * named by its code, is made by whoever first stores that chat.
 */
public class ChatsSQL extends SQLiteOpenHelper {

    public ChatsSQL(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS orden (fecha TEXT, chat TEXT, nombre TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS chatCod (codChat TEXT PRIMARY KEY, nombreChat TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS datos (nombre TEXT, informacion TEXT, numero TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
