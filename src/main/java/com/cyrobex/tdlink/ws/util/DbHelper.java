/*
 * Opens and sets up the app's SQLite database through one shared SQLiteOpenHelper instance.
 * Callers get the instance from getDbHelper and call openDb, and the first open runs onCreate or
 * onUpgrade. Both create the tables from DbConst and then seed the setting and
 * tele_health_system_url tables. Each seed step first checks whether its table already has rows,
 * so it adds its defaults only to an empty table.
 */
package com.cyrobex.tdlink.ws.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.cyrobex.tdlink.ws.constant.DbConst;

public final class DbHelper extends SQLiteOpenHelper
{
    private static final String logTag = "DbHelper";
    /**
     * A single instance is shared by every caller. It is built lazily under the class lock in
     * getDbHelper.
     */
    private static DbHelper sDbHelper = null;

    public static synchronized DbHelper getDbHelper(Context context)
    {
    	if (null == sDbHelper)
    	{
         sDbHelper = new DbHelper(context);
    	}
    	
    	return sDbHelper;
    }

    /**
     * Constructor
     */
    private DbHelper(Context context)
    {
        super(context, DbConst.DATABASE_NAME, null, DbConst.DATABASE_VERSION);
    }
    
    public void closeDb()
    {
    	// Closes the database that all holders of the singleton share; a later openDb reopens it.
    	close();
    }
    
    public SQLiteDatabase openDb() throws SQLException
    {
    	// The first call creates or upgrades the database before it returns.
    	return getWritableDatabase();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase
     * )
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	try
    	{
             // The tables must exist before the two seed steps query them.
             createTables(db);
             insertDefaultSettings(db);
             insertDefaultTeleHealthSystemUrls(db);
    	}
    	catch (SQLException sqle)
    	{
    		Log.e(logTag, sqle.getMessage(), sqle);
    		// The error is logged and then rethrown, so the open that triggered creation fails.
    		throw sqle;
    	}
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase
     * , int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
    {
    	try
    	{
			// Every version change runs the full create-and-seed path, whatever the old and new
			// versions are.
			onCreate(db);	
    	}
    	catch (SQLException sqle)
    	{
    		Log.e(logTag, sqle.getMessage(), sqle);
    		throw sqle;
    	}
    }
    
    /**
     * Create tables into database
     */
    private void createTables(SQLiteDatabase db)
    {
    	for (String createTableSql : DbConst.CREATE_TABLES_SQL)
    	{
    		// Blank entries in the SQL list are skipped.
    		if (!TextUtils.isEmpty(createTableSql.trim()))
    		{
    			db.execSQL(createTableSql);
    		}
    	}
    }

    private void insertDefaultSettings(SQLiteDatabase db)
    {
    	Cursor cursor = db.query("setting", new String[] { "_id" }, null, null, null, null, null);
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        
        // Any existing row means the table was already seeded, so nothing is inserted.
        if (0 < count)
        {
        	return;
        }
        
        // The text is split on ";". The trailing empty piece is dropped by split, and any blank
        // piece is skipped below. Type 0 rows fill conf_int_value and type 1 rows fill
        // conf_str_value.
        String[] insertSettingTableSqls = (" INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES(  'HEIGHT', 0, '170');"
                + " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GENDER_TYPE', 1, '0');"
                + " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('WEIGHT_UNIT', 1, '0');"
                + " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('WEIGHT_TARGET', 0, '0');").split(";");

        for (String insertSettingTableSql : insertSettingTableSqls)
    	{
    		if (!"".equals(insertSettingTableSql.trim()))
    		{
    			db.execSQL(insertSettingTableSql);
    		}
    	}
    }
    
    private void insertDefaultTeleHealthSystemUrls(SQLiteDatabase db)
    {
        Cursor cursor = db.query("tele_health_system_url", new String[] { "_id" }, null, null, null, null, null);
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        
        if (0 < count)
        {
            return;
        }
        
        // The other three sources are read at the same index, so each needs at least as many
        // entries as TELE_HEALTH_SITE_NAMES.
        int insertSize = DbConst.TELE_HEALTH_SITE_NAMES.length;
        
        for (int i = 0; i < insertSize; i++)
        {
            ContentValues dValues = new ContentValues();
            dValues.put("site_name", DbConst.TELE_HEALTH_SITE_NAMES[i]);
            dValues.put("url", DbConst.TELE_HEALTH_URLS[i]);
            dValues.put("encryption", DbConst.TELE_HEALTH_ENCRYPTIONS[i]);
            dValues.put("encryption_key", DbConst.TELE_HEALTH_ENCRYPTION_KEYS.get(i));
            // A failed insert throws SQLException, which reaches the catch in onCreate.
            db.insertOrThrow("tele_health_system_url", null, dValues);
        }
    }
    
    private void upgradeToVersion2To3(SQLiteDatabase db)
    {
        // Emptying the table makes the row-count check fail, so the defaults are inserted again.
        db.delete("tele_health_system_url", null, null);
        insertDefaultTeleHealthSystemUrls(db);
    }
}
