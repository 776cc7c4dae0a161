/*
 * Wraps one SQLiteDatabase opened through DbHelper and gives callers transactions, raw queries and
 * statements named by raw-resource ids, and insert, update and delete by table. One of the init
 * methods must run first, because every database call goes through the db field it sets. SQL text
 * is read from resources once per id and then kept in memory. Static helpers convert Date values
 * to and from the text form stored in the database.
 */
package com.garnorel.wlake.iCare.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class DataStorageService {
    private SQLiteDatabase db;
    /**
     * Maps a raw resource id to its SQL text; getSql fills it lazily.
     */
    private Hashtable<Integer, String> sqlCache;

    private Context context;
    private DbHelper dbHelper;

    public DataStorageService(Context cont)
    {
        context = cont;

        dbHelper = new DbHelper(context);
        sqlCache = new Hashtable<>();
    }

    public void initDatabase(boolean reset)
    {
        // Deleting the file first means the next getWritableDatabase finds no database, so
        // DbHelper.onCreate builds the schema afresh.
        if(reset)
        {
            context.deleteDatabase(DbHelper.DATABASE_NAME);
        }

        db = dbHelper.getWritableDatabase();
    }

    public void initDatabaseForRead()
    {
        db = dbHelper.getReadableDatabase();
    }

    /**
     * Each beginTran has to be matched by commit or rollback, which end the transaction, or else by
     * endTran. After commit or rollback, endTran would find no transaction and throw.
     */
    public boolean beginTran() {
        db.beginTransaction();
        return true;
    }

    public void endTran() {
        db.endTransaction();
    }

    public boolean commit() {
        db.execSQL(DbHelper.SQL_COMMIT);
        return true;
    }

    public boolean rollback() {
        db.execSQL(DbHelper.SQL_ROLLBACK);
        return true;
    }

    public Cursor execQuery(int sqlId, String[] paras) {
        String sql = getSql(sqlId);

        // The returned Cursor stays open until the caller closes it.
        return db.rawQuery(sql, paras);
    }

    public void execSql(int sqlId, Object[] paras) {
        String sql = getSql(sqlId);

        db.execSQL(sql,paras);
    }

    public void insert(String tableName, ContentValues values) {
        // An empty ContentValues, which a domain object with no tracked changes returns, issues no
        // statement at all.
        if(values.size() > 0) {
            db.insertOrThrow(tableName, null, values);
        }
    }

    public void update(String tableName, ContentValues values, String whereClause, String[] paras) {
        if(values.size() > 0) {
            db.update(tableName, values, whereClause, paras);
        }
    }

    public void delete(String tablename, String where, String[] paras) {
        db.delete(tablename,where,paras);
    }

    private String getSql(int resId) {
        String sql;
        if(sqlCache.containsKey(resId))
            sql = sqlCache.get(resId);
        else {
            // The first use of an id reads the whole resource, and later calls with the same id
            // reuse the cached text.
            sql = DbHelper.loadResourceToString(resId, context);
            sqlCache.put(resId, sql);
        }
        return sql;
    }

    public static String toDbString(final Date date) {
        // Formats in the device's default time zone on a 24-hour clock, to the second.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sf.format(date);
    }

    public static Date fromDbString(String dateString) {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        // Any parse failure, including a null argument, leaves date null, so callers must check
        // the result.
        try {
            date = sf.parse(dateString);
        }catch(Exception e)
        {
        }
        return date;
    }

    public void closeDb() {
        if(dbHelper != null)
            dbHelper.close();
    }
}
