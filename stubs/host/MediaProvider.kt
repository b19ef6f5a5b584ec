/*
 * Stand-in for Android's MediaStore images provider, which Robolectric lacks. insert adds a row
 * and gives its uri, openFile opens the row's file (external storage / RELATIVE_PATH /
 * DISPLAY_NAME), update and delete act on the row. Register it for MediaStore.AUTHORITY.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

class MediaProvider : ContentProvider() {
    private val rows = LinkedHashMap<Long, ContentValues>()
    private var next = 1L

    override fun onCreate() = true

    private fun fileOf(row: ContentValues) = File(File(Environment.getExternalStorageDirectory(),
        row.getAsString(MediaColumns.RELATIVE_PATH).orEmpty()), row.getAsString(MediaColumns.DISPLAY_NAME))

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = next++
        rows[id] = ContentValues(values ?: ContentValues())
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = fileOf(rows[ContentUris.parseId(uri)] ?: throw FileNotFoundException(uri.toString()))
        f.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Unlike MediaStore, this stub ignores selection and args, and only the id in the uri picks a
     * row.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.let { row.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
        fileOf(row).delete()
        return 1
    }

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaColumns.MIME_TYPE)

    /**
     * query always gives null in this stub, whereas Android's MediaStore returns a cursor over the
     * matching rows.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
}
