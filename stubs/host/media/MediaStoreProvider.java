/*
 * Stand-in for the phone's MediaStore provider, which does not run under Robolectric. A query of
 * content://media/external/file indexes the files under the external storage root into an
 * in-memory SQLite table (_id, _data, _size) and runs the caller's projection, selection,
 * arguments and order on it. The start and the tests register it for the authority "media".
 */
package host.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"/external/file".equals(uri.getPath())) {
            return null;
        }
        if (database == null) {
            database = SQLiteDatabase.create(null);
            database.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER)");
        }
        database.delete("files", null, null);
        index(Environment.getExternalStorageDirectory());
        Cursor cursor = database.query("files", projection, selection, selectionArgs, null, null, sortOrder);
        // The rows are copied so the cursor outlives the next query's re-index.
        MatrixCursor copy = new MatrixCursor(cursor.getColumnNames());
        while (cursor.moveToNext()) {
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; ++i) {
                row[i] = cursor.getString(i);
            }
            copy.addRow(row);
        }
        cursor.close();
        return copy;
    }

    private void index(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                index(file);
            } else {
                ContentValues values = new ContentValues();
                values.put("_data", file.getPath());
                values.put("_size", file.length());
                database.insert("files", null, values);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
