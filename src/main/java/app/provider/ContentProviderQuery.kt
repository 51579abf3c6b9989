/*
 * Reads the first row that a content resolver query returns for a URI and turns it into a map from
 * column name to value. The query has no projection, selection or sort order, so every column
 * comes back. The use block closes the cursor. A null cursor or an empty result gives an empty
 * map.
 */
package app.provider

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.util.Log

class ContentProviderQuery {

    fun queryFirstRow(context: Context, uri: Uri): Map<String, Any?> {
        val cursor = context.contentResolver.query(uri, null, null, null, null, null)
        return cursor?.use {
            // an empty result has no row to read
            if (it.moveToFirst()) cursorToMap(it) else mapOf()
        } ?: mapOf()
    }

    private fun cursorToMap(cursor: Cursor) : Map<String, Any?> {
        val map = hashMapOf<String, Any>()
        for (columnName in cursor.columnNames) {
            // A negative index means the name was not found, and that column is skipped.
            val index = cursor.getColumnIndex(columnName)
            if (index < 0) {
                continue
            }
            when (cursor.getType(index)) {
                // Null and blob columns are logged and left out of the map, so callers see a
                // missing key rather than a null value.
                Cursor.FIELD_TYPE_NULL -> {
                    Log.d(TAG, "$columnName is FIELD_TYPE_NULL")
                }
                Cursor.FIELD_TYPE_INTEGER -> {
                    // date columns are stored in seconds; convert them to milliseconds
                    val value = if ((columnName == MediaStore.MediaColumns.DATE_MODIFIED) || (columnName == MediaStore.MediaColumns.DATE_ADDED) ) {
                        // For example, a stored 1,700,000,000 becomes 1,700,000,000,000. The
                        // multiplication is done as a Long because getLong returns a Long.
                        1000 * cursor.getLong(index)
                    } else {
                        cursor.getLong(index)
                    }
                    map[columnName] = value
                }
                Cursor.FIELD_TYPE_FLOAT -> {
                    map[columnName] = cursor.getFloat(index)
                }
                Cursor.FIELD_TYPE_STRING -> {
                    map[columnName] = cursor.getString(index)
                }
                Cursor.FIELD_TYPE_BLOB -> {
                    Log.d(TAG, "$columnName is FIELD_TYPE_BLOB")
                }
            }
        }

        return map
    }

    companion object {
        const val TAG = "ContentProviderInter"
    }

}
