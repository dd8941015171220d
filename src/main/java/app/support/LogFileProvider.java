/*
 * Maps content Uris to files by their last path segment. getUri builds a Uri from a file's name,
 * and getFile turns that name back into a file in LogEmailSender's log directory. getFile rejects
 * anything that is not an existing regular file whose parent is that directory. openFile opens the
 * file read-only, query reports its name and size, getType always answers zip, and every write
 * operation throws.
 */
package app.support;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the log archives that {@link LogEmailSender} writes as content:// Uris, read-only, so the
 * mail app can read the attachment it is granted. Only files directly in the log directory are
 * served.
 */
public class LogFileProvider extends ContentProvider {
    public static final String AUTHORITY = "com.obronex.cumulus.logs";

    /** The Uri under which the given archive in the log directory is served. */
    public static Uri getUri(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName())
                .build();
    }

    private static File getFile(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // A segment such as "../x" resolves to a parent other than the log directory, so the
        // parent check rejects it. A Uri with no segment gives null and is rejected as well.
        File file = name == null ? null : new File(LogEmailSender.getLogDir(), name);
        if (file == null || !file.isFile()
                || !file.getParentFile().equals(LogEmailSender.getLogDir())) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up, because files are looked up on each request.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/zip";
    }

    /** Answers the name and size columns mail apps ask for to label an attachment. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file;
        try {
            file = getFile(uri);
        } catch (FileNotFoundException e) {
            // An unknown Uri returns null rather than throwing.
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
