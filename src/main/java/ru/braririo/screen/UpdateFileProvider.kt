package ru.braririo.screen

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/** Отдаёт системному установщику проверенные APK из cache/updates/ (см. xml/update_paths). */
class UpdateFileProvider : ContentProvider() {
    /**
     * Nothing is prepared here; each request resolves its file when it is opened.
     */
    override fun onCreate() = true

    /**
     * Every URI reports the APK type, whatever its name, so the installer treats it as a package.
     */
    override fun getType(uri: Uri) = "application/vnd.android.package-archive"

    // Only the file name is taken from the URI, so no path can leave the updates directory.
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File(File(context!!.cacheDir, "updates"), File(uri.lastPathSegment.orEmpty()).name),
        ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * The provider only serves reads: query and insert return null, update and delete change
     * nothing.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
