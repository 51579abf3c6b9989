// Stand-in for the device's MediaStore provider (authority "media"), which is not here: image
// rows (.../images/media) and their stored thumbnails (.../images/thumbnails) in SQLite tables,
// inserted and queried through the ContentResolver, and openFile on a row's file. A uri ending in
// a number (.../images/media/<id>) is that one row.
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class MediaProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, " +
                "_display_name TEXT, bucket_id INTEGER, bucket_display_name TEXT, " +
                "date_added INTEGER, date_modified INTEGER)"
        )
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, image_id INTEGER, kind INTEGER)")
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor {
        val id = uri.lastPathSegment?.toLongOrNull()
            ?: return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)
        return db.query(table(uri), projection, "_id = ?", arrayOf(id.toString()), null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

    private fun table(uri: Uri) = if (uri.pathSegments[2] == "thumbnails") "thumbnails" else "images"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        query(uri, arrayOf("_data"), null, null, null).use {
            if (!it.moveToFirst()) throw FileNotFoundException(uri.toString())
            ParcelFileDescriptor.open(File(it.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY)
        }

    // Both tables hold images only.
    override fun getType(uri: Uri): String = "image/*"

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
