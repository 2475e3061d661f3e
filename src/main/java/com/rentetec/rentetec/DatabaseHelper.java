package com.rentetec.rentetec;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ships a prebuilt database as an asset. On first use the asset is copied into the app's data
 * directory and opened directly. The file sits next to the databases folder that SQLiteOpenHelper
 * normally uses, not inside it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // stores reference to the database
    private SQLiteDatabase db;
    // name of the database asset
    private static final String DATABASE_ASSET = "rentetec_database.sqlite3";
    private Context context;

    public DatabaseHelper(Context context, String DbName) {
        super(context, DbName, null, 1);
        this.context = context;
        try {
            createFile(context);
            // The copy must come first: opening a missing file would create an empty database, and
            // the exists check would then never copy the asset.
            db = SQLiteDatabase.openOrCreateDatabase(context.getApplicationInfo().dataDir + File.separator + this.getDatabaseName(), null);
            db.enableWriteAheadLogging();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the handle opened in the constructor instead of one managed by SQLiteOpenHelper.
     */
    public SQLiteDatabase getReadableDatabase(){
        return db;
    }

    public void onCreate(SQLiteDatabase db) {
        Log.e("DEBUG", "onCreate called");
        try {
            createFile(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading steps if needed
    }

    // called to create an sqlite file if it doesn't exist in the database directory
    protected void createFile(Context context) throws IOException {
        String ciSQLiteFilePath = context.getApplicationInfo().dataDir + File.separator + this.getDatabaseName();
        File ciSQLiteFile = new File(ciSQLiteFilePath);
        // An existing file is never overwritten, so a changed asset does not reach a device that
        // already has the file.
        if (!ciSQLiteFile.exists()) {
            createFile(context, ciSQLiteFile);
        }
    }

    // opens DATABASE_ASSET from the assets folder and copies it to the database folder
    private void createFile(Context context, File ciSQLiteFile) throws IOException {
        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        OutputStream os = null;
        boolean copied = false;
        try {
            byte[] buf = new byte[1024];
            // The target file is created before the asset is opened. If opening or reading the
            // asset fails, the empty or partial file is deleted, so the next start copies again.
            os = new FileOutputStream(ciSQLiteFile);
            is = assetManager.open(DATABASE_ASSET);
            int len;
            // read() returns -1 at the end of the stream, which stops the loop.
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            copied = true;
        } finally {
            if (os != null) {
                os.flush();
            }
            closeFile(os);
            closeFile(is);
            if (!copied) {
                ciSQLiteFile.delete();
            }
        }
    }

    // closes an OutputStream
    private void closeFile(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // closes an InputStream
    private void closeFile(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
