/*
 * Opens the app's single SQLite database file at version 1 and, when the file is first created,
 * builds its schema by running a SQL script read from a raw resource. The script is split into
 * statements at the delimiter characters and run one by one, optionally inside a transaction that
 * is committed or rolled back through SQL text. The upgrade and downgrade hooks do nothing.
 */
package com.garnorel.wlake.iCare.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garnorel.wlake.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

public class DbHelper extends SQLiteOpenHelper {
    public static final String SQL_COMMIT = "COMMIT";
    public static final String SQL_ROLLBACK = "ROLLBACK";
    public static final String DATABASE_NAME = "ICare.db";
    public static final int DATABASE_VERSION = 1;

    private static final String SQL_BATCH_DELIM = "--|";
    private Context context;

    public DbHelper(Context conx) {
        super(conx, DATABASE_NAME, null, DATABASE_VERSION);

        context = conx;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String sqlBatch = loadResourceToString(R.raw.createdb, context);

        // SQLiteOpenHelper calls onCreate inside its own transaction, so the batch runs without a
        // separate one.
        execBatchSql(sqLiteDatabase, sqlBatch, false);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void execBatchSql(SQLiteDatabase db, String sqlBatch, boolean commitSeparately) {
        boolean needCommit = false;
        try {
            // StringTokenizer treats each of the three delimiter characters on its own, so any '-'
            // or '|' ends a statement and runs of them yield no empty tokens; script statements
            // must not contain these characters.
            StringTokenizer st = new StringTokenizer(sqlBatch, SQL_BATCH_DELIM);

            if (commitSeparately) {
                db.beginTransaction();
                needCommit = true;
            }

            while (st.hasMoreTokens()) {
                String sql = st.nextToken();
                if (sql != null && sql.length() > 0) {
                    db.execSQL(sql);
                }
            }
            if (commitSeparately) {
                // COMMIT and ROLLBACK end the transaction that beginTransaction opened, so finally
                // must not end it again.
                db.execSQL(SQL_COMMIT);
                needCommit = false;
            }
        } catch (Exception e) {
            if (needCommit) {
                db.execSQL(SQL_ROLLBACK);
                needCommit = false;
            }
            // The failure is rethrown after the rollback so the caller sees it. endTransaction
            // runs in finally only if neither COMMIT nor ROLLBACK did.
            throw e;
        }
        finally {
            if (needCommit) {
                db.endTransaction();
            }
        }
    }

    public static String loadResourceToString(final int resid, Context context) {
        InputStream inputStream = context.getResources().openRawResource(resid);
        try {
            // Reads the whole stream as text in the platform default charset; an IOException
            // becomes an unchecked IllegalStateException, and the stream is closed either way.
            return IOUtils.toString(inputStream);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

}
