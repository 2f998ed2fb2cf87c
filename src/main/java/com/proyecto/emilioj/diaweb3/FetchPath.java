package com.proyecto.emilioj.diaweb3;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Finds the file behind a picked document: the path of a file: URI, or the _data column of a
 * content: URI whose provider gives one. Returns null when there is no such file, and Buscar then
 * copies the content itself.
 */
public class FetchPath {

    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columna = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (columna >= 0) {
                        return cursor.getString(columna);
                    }
                }
            } catch (IllegalArgumentException e) {
                // The provider has no _data column.
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
