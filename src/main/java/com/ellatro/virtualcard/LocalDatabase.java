package com.ellatro.virtualcard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class LocalDatabase
{
	
	private static final String LOG_TAG = LocalDatabase.class.getSimpleName();
	
	/**
	 * Values match the Cursor.getType codes (string 3, integer 1, float 2, blob 4), so
	 * getEntryValues can switch on a column's runtime type with these constants.
	 */
	public static final int DB_TYPE_TEXT = 3;
	public static final int DB_TYPE_INTEGER = 1;
	public static final int DB_TYPE_REAL = 2;
	public static final int DB_TYPE_NONE = 4; // stored as blob
	
	/**
	 * Null only if the nested constructor throws; a null databaseName still yields an object, just
	 * one whose helper is null.
	 */
	private VirtualCardDatabase vcDb = null; // use same database for all tables
	
	/**
	 * Create a local database
	 * 
	 * @param context
	 * @param databaseName
	 */
	public LocalDatabase(Context context, String databaseName)
	{
		// Example: package "com.example.app" and name "cards" give the file name
		// "comexampleapp_cards".
		String pkg = context.getPackageName().replace(".", ""); // remove '.' characters
		vcDb = new VirtualCardDatabase(context, pkg + "_" + databaseName);
	}
	
	/**
	 * Get table names.
	 * @return List of table names.
	 */
	public List<String> getTableNames()
	{
		if (vcDb == null)
		{
			Log.e(LOG_TAG, "VirtualCardDatabase not accessible");
			return null;
		}
		
		return vcDb.getTableNames();
	}
	
	/**
	 * Create a table in database.  There is one implicitly
	 * defined column _id (integer and also primary key) besides
	 * the defined columns.  Column type can be one of
	 *   DB_TYPE_TEXT
	 *   DB_TYPE_INTEGER
	 *   DB_TYPE_REAL
	 *   DB_TYPE_NONE
	 *   
	 * Fails if table of specified tableName already exists.
	 * 
	 * @param tableName Name of table to be created
	 * @param tableColumns Column name in hashtable key and column type as hashtable value
	 * @return True if no error otherwise false
	 */
	public boolean createTable(String tableName, Hashtable<String, Integer> tableColumns)
	{
		if (vcDb == null)
		{
			Log.e(LOG_TAG, "VirtualCardDatabase not accessible");
			return false;
		}
		
		return vcDb.createTable(tableName, tableColumns);
	}
	
	/**
	 * Delete a table in database.
	 * 
	 * @param tableName Name of table to be deleted
	 * @return True if succeeded otherwise false
	 */
	public boolean dropTable(String tableName)
	{
		if (vcDb == null)
		{
			Log.e(LOG_TAG, "VirtualCardDatabase not accessible");
			return false;
		}
		
		return vcDb.dropTable(tableName);
	}
	
	/**
	 * Get all entry keys (_id) of a table.
	 * 
	 * @param tableName Name of table to retrieve entry key
	 * @return List of all keys (empty if the table is empty), null if failed
	 */
	public List<Integer> getAllEntryKeys(String tableName)
	{
		if (vcDb == null)
		{
			Log.e(LOG_TAG, "VirtualCardDatabase not accessible");
			return null;
		}
		
		return vcDb.getAllEntryKeys(tableName);
	}
	
	/**
	 * Get an entry from the database. If multiple entries match the criteria,
	 * should only return one of them (either the first entry or the last entry
	 * depending on the option you choose).
	 *  
	 * To grab the entire row, set columns to null; otherwise specify column names to
	 * be retrieved.
	 * 
	 * To grab the entry specified by the _id, set queryFieldName to null; otherwise
	 * specify a column to be queried and set queryFieldValue of targeted data.
	 * 
	 * @param tableName Name of table to grab entry values
	 * @param columns List of names of columns to be retrieved
	 * @param queryFieldName Name of a column to be queried
	 * @param queryFieldValue Field value to be queried
	 * @param oldest Return oldest entry if multiple entries matched
	 * @return List of values in same order of column defined in columns,
	 *         empty if no entry has been found, null if failed
	 */
	public List<Object> getEntryValues(String tableName, String[] columns, String queryFieldName, Object queryFieldValue, boolean oldest)
	{
		if (vcDb == null)
		{
			Log.e(LOG_TAG, "VirtualCardDatabase not accessible");
			return null;
		}
		
		return vcDb.getEntryValues(tableName, columns, queryFieldName, queryFieldValue, oldest);
	}
	
	/**
	 * Get latest entry from the database.
	 *  
	 * @param tableName Name of table to grab entry values
	 * @param columns List of names of columns to be retrieved
	 * @param queryFieldName Name of a column to be queried
	 * @param queryFieldValue Field value to be queried
	 * @return List of values in same order of column defined in columns,
	 *         empty if no entry has been found, null if failed
	 */
	public List<Object> getEntryValues(String tableName, String[] columns, String queryFieldName, Object queryFieldValue)
	{
		return getEntryValues(tableName, columns, queryFieldName, queryFieldValue, false);
	}
	
	/**
	 * Insert an entry into a table.
	 * 
	 * @param tableName Name of table to insert the entry into
	 * @param entryValues Column values of the entry
	 * @return _id of just inserted entry or null if failed to create entry 
	 */
	public Integer insertEntry(String tableName, ContentValues entryValues)
	{
		if (vcDb == null)
		{
			Log.e(LOG_TAG, "VirtualCardDatabase not accessible");
			return null;
		}
		
		// The row id arrives as a long and is narrowed to int; an id above Integer.MAX_VALUE would
		// wrap negative and be reported as a failure.
		int nEntryId = (int)vcDb.insertEntry(tableName, entryValues);
		if (nEntryId < 0)
			return null;
		else
			return nEntryId;
	}
	
	/**
	 * Delete an entry from the database.
	 *  
	 * To delete entry specified by the _id, set queryFieldName to null;
	 * otherwise specify a column to be queried and set queryFieldValue
	 * of targeted data.  If found, the entry will be deleted.
	 * 
	 * To delete all entries of the table, set queryFieldValue to null.
	 * 
	 * @param tableName Name of table to delete entries from
	 * @param queryFieldName Name of a column to be queried
	 * @param queryFieldValue Field value to be queried
	 * @return True if succeeded to find and delete the entry otherwise false
	 */
	public boolean deleteEntry(String tableName, String queryFieldName, Object queryFieldValue)
	{
		if (vcDb == null)
		{
			Log.e(LOG_TAG, "VirtualCardDatabase not accessible");
			return false;
		}
		
		return vcDb.deleteEntry(tableName, queryFieldName, queryFieldValue);
	}
	
	/**
	 * Check whether a database has been accessible 
	 *  
	 * @return True if accessible otherwise false
	 */
	public boolean doesDatabaseExist()
	{
		return vcDb != null;
	}
	
	/**
	 * SQLite implemented virtual card database
	 */
	private final class VirtualCardDatabase
	{
		
		private static final int DATABASE_VERSION = 1;
		private static final String COLUMN_ID = "_id"; // implicit field for database entry ID
		
		private String dbName = null;
		private DatabaseHelper dbHelper = null;
		private SQLiteDatabase db = null;
		
		/**
		 * Constructor
		 * 
		 * @param context
		 * @param databaseName
		 */
		private VirtualCardDatabase(Context context, String databaseName)
		{
			if (databaseName == null)
			{
				Log.e(LOG_TAG, "Instantiate VirtualCardDatabase error: invalid input parameter");
				return;
			}
			dbName = databaseName;
			
			Log.d(LOG_TAG, "Instantiate VirtualCardDatabase: " + dbName);
			dbHelper = new DatabaseHelper(context, dbName, DATABASE_VERSION);
		}
		
		/**
         * SQLite helper class
         */
        private final class DatabaseHelper extends SQLiteOpenHelper
        {
		    
	    	DatabaseHelper(Context context, String localDatabaseName, int localDatabaseVersion)
	    	{
	    		super(context, localDatabaseName, null, localDatabaseVersion);
	    	}
	    	
	    	@Override
	    	public void onCreate(SQLiteDatabase db)
	    	{
	    		Log.i(LOG_TAG, "VirtualCardDatabase onCreate");
	    		// nothing to do before we have any table defined
	    	}
	    	
	    	@Override
	    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	    	{
	    		Log.i(LOG_TAG, "VirtualCardDatabase onUpgrade");
	    		// Runs only when DATABASE_VERSION rises above the version stored on the device;
	    		// the statement names dbName, the file name, as a table.
	    		db.execSQL("delete from " + dbName);
	    		onCreate(db);
	    	}
	    	
        } // end of DatabaseHelper
		
		/**
		 * Open database
		 */
	    private void dbOpen()
	    {
	    	// Sets the shared db field that every operation uses next; call this before any
	    	// statement.
	    	db = dbHelper.getWritableDatabase();
	    }
    
	    /**
	     * Close database
	     */
	    private void dbClose()
	    {
	    	// Closing the helper closes db as well, so db must not be used again until dbOpen
	    	// runs.
	    	dbHelper.close();
	    }
	    
	    private List<String> getTableNames()
	    {
	    	Log.i(LOG_TAG, "VirtualCardDatabase getTableNames");
	    	List<String> tableNames = new ArrayList<String>();
	    	String tname = null;
	    	Cursor c;
	    	
	    	dbOpen();
	    	
	    	try
	    	{
	    		// Cursor traversal below runs outside the try, so a failure while reading it
	    		// propagates to the caller.
	    		c = db.rawQuery("select name from sqlite_master where type='table'", null);
	    	}
	    	catch (Exception e)
	    	{
	    		Log.e(LOG_TAG, "VirtualCardDatabase getTableNames exception", e);
	    		dbClose();
	    		return null;
	    	}
	    	
	    	if (c.moveToFirst())
	    	{
	    		do
	    		{
	    			// Rows with a null name are skipped rather than added.
	    			tname = c.getString(c.getColumnIndex("name"));
	    			// leave out internal tables created by database engine
	    			if ((tname != null)
	    				&& (!tname.equalsIgnoreCase("android_metadata"))
	    				&& (!tname.equalsIgnoreCase("sqlite_sequence")))
	    				tableNames.add(tname);
	    		} while (c.moveToNext());
	    	}
	    	
    		c.close();
	    	
	    	dbClose();
	    	
	    	return tableNames;
	    }
	    
	    /**
	     * Create table
	     * 
	     * @param tableName
	     * @param tableColumns
	     * @return True or false
	     */
	    private boolean createTable(String tableName, Hashtable<String, Integer> tableColumns)
	    {
	    	if ((tableName == null) || (tableColumns == null))
	    	{
	    		Log.e(LOG_TAG, "VirtualCardDatabase createTable error: invalid input parameter(s)");
	    		return false;
	    	}

	    	Log.i(LOG_TAG, "VirtualCardDatabase createTable: " + tableName);
	    	
	    	dbOpen();
	    	
	    	// table name and implicit _id field
	    	String tableCreationQuery = "create table " + tableName +  "(" + COLUMN_ID + " integer primary key autoincrement";
	    	Map.Entry<String, Integer> me;
	    	// Column order in the created table follows Hashtable iteration order, not insertion
	    	// order.
	    	for (Iterator it = tableColumns.entrySet().iterator(); it.hasNext();)
	    	{
	    		me = (Map.Entry<String, Integer>)it.next();
	    		tableCreationQuery += ", " + me.getKey();
	    		// Unboxing throws NullPointerException if a column type is null.
	    		switch(me.getValue())
	    		{
	    		case DB_TYPE_TEXT:
	    			tableCreationQuery += " text";
	    			break;
	    		case DB_TYPE_INTEGER:
	    			tableCreationQuery += " integer";
	    			break;
	    		case DB_TYPE_REAL:
	    			tableCreationQuery += " real";
	    			break;
	    		case DB_TYPE_NONE:
	    			tableCreationQuery += " blob";
	    			break;
	    		default:
	    			Log.e(LOG_TAG, "VirtualCardDatabase createTable error: unknown column type");
	    			// Close before returning here, since this early exit is outside the
	    			// try/finally below.
	    			dbClose();
	    			return false;
	    		}
	    	}
	    	tableCreationQuery += ");";
	    	
	    	try
	    	{
	    		db.execSQL(tableCreationQuery);
	    	}
	    	catch (Exception e)
	    	{
	    		Log.e(LOG_TAG, "VirtualCardDatabase createTable exception", e);
	    		return false;
	    	}
	    	finally
	    	{
	    		dbClose();
	    	}
	    	
	    	return true;
	    }
	    
	    /**
	     * Drop table
	     * 
	     * @param tableName
	     * @return True or false
	     */
	    private boolean dropTable(String tableName)
	    {
	    	if (tableName == null)
	    	{
	    		Log.e(LOG_TAG, "VirtualCardDatabase dropTable invalid input parameter");
	    		return false;
	    	}
	    	
	    	Log.i(LOG_TAG, "VirtualCardDatabase dropTable: " + tableName);
	    	
	    	dbOpen();
	    	
	    	try
	    	{
	    		// drop target table
	    		db.execSQL("drop table " + tableName);
	    		// reset the autoincrement counter of the dropped table
	    		db.execSQL("delete from sqlite_sequence where name = ?", new Object[] { tableName });
	    	}
	    	catch (Exception e)
	    	{
	    		Log.e(LOG_TAG, "VirtualCardDatabase dropTable exception", e);
	    		return false;
	    	}
	    	finally
	    	{
	    		dbClose();
	    	}
			
	    	return true;
	    }
	    
	    /**
	     * Get all entry keys (_id)
	     * 
	     * @param tableName
	     * @return List of entry keys or null if exception found
	     */
	    private List<Integer> getAllEntryKeys(String tableName)
	    {
	    	if (tableName == null)
	    	{
	    		Log.e(LOG_TAG, "VirtualCardDatabase getAllEntries invalid input parameter");
	    		return null;
	    	}
	    	
	    	Log.i(LOG_TAG, "VirtualCardDatabase getAllEntryKeys: " + tableName);
	    	
	    	dbOpen();
	    	
	    	Cursor c;
	    	try
	    	{
	    		// All columns are fetched though only _id is read; ordering by _id gives ascending
	    		// keys.
	    		c = db.query(tableName, null, null, null, null, null, COLUMN_ID);
	    	}
	    	catch (Exception e)
	    	{
	    		Log.e(LOG_TAG, "VirtualCardDatabase getAllEntryKeys exception", e);
	    		dbClose();
	    		return null;
	    	}
	    	
	    	List<Integer> keys = new ArrayList<Integer>();
	    	if (c.moveToFirst())
	    	{
	    		do
	    		{
	    			keys.add(new Integer(c.getInt(c.getColumnIndex(COLUMN_ID))));
	    		} while (c.moveToNext());
	    	}
	    	else
	    	{
	    		Log.w(LOG_TAG, "VirtualCardDatabase getAllEntryKeys warning: empty table");
	    	}
	    	
	    	c.close();
	    	
    		dbClose();
    		
	        return keys;
	    }
	    
	    /**
	     * Get entry values
	     * 
	     * @param tableName
	     * @param columns
	     * @param queryFieldName
	     * @param queryFieldValue
	     * @param oldest
	     * @return List of values in same order of column defined in columns,
	     *         empty if no entry has been found or null if failed
	     */
	    private List<Object> getEntryValues(String tableName,
	    							String[] columns,
	    							String queryFieldName,
	    							Object queryFieldValue,
	    							boolean oldest)
	    {
	    	boolean bFound;
	    	
	    	// Null is rejected here although deleteEntry treats null as "all rows"; byte arrays
	    	// are refused because String.valueOf would give the array's identity, not its
	    	// contents.
	    	if ((tableName == null) || (queryFieldValue == null) || (queryFieldValue instanceof byte[]))
	    	{
	    		Log.e(LOG_TAG, "VirtualCardDatabase getEntryValues invalid input parameter(s)");
	    		return null;
	    	}
	    	
	    	// assign _id to queryFieldName if it is null
	    	if (queryFieldName == null)
	    		queryFieldName = COLUMN_ID;
	    	
	    	Log.i(LOG_TAG, "VirtualCardDatabase getEntryValues: " + tableName);
	    	
	    	dbOpen();
	    	
	    	Cursor c;
	    	// matching entries ordered by _id, oldest first
	    	try
	    	{
	    		c = db.query(tableName,
	    					columns, // return all columns if null
	    					queryFieldName + "=?", // "_id" if queryFieldName is null
	    					new String[] { String.valueOf(queryFieldValue) }, // selectionArgs
	    					null, // group by
	    					null, // having
	    					COLUMN_ID); // order by
	    	}
	    	catch (Exception e)
	    	{
	    		Log.e(LOG_TAG, "VirtualCardDatabase getEntryValues exception", e);
	    		dbClose();
	    		return null;
	    	}
	    	
	    	if (oldest)
	    		bFound = c.moveToFirst(); // try first one
	    	else
	    		bFound = c.moveToLast(); // try last one (by default)
	    	
	    	List<Object> values = new ArrayList<Object>();
	    	if (bFound)
	    	{
	    		// Several matches only log a warning; the single chosen row is still returned.
	    		if (c.getCount() > 1)
	    		{
	    			if (oldest)
	    				Log.w(LOG_TAG, "VirtualCardDatabase getEntryValues warning: found multiple matching entries, return first entry");
	    			else
	    				Log.w(LOG_TAG, "VirtualCardDatabase getEntryValues warning: found multiple matching entries, return last entry");
	    		}
	    		int nColumn = c.getColumnCount();
	    		
	    		for (int i = 0; i < nColumn; i++)
	    		{
	    			// The type of each value as stored decides the Java type, not the declared
	    			// column type.
	    			switch(c.getType(i))
	    			{
	    			case DB_TYPE_TEXT:
	    				String str = c.getString(i);
	    				values.add(str);
	    				break;
	    			case DB_TYPE_INTEGER:
	    				// An Integer where the value fits an int, else a Long.
	    				long nLong = c.getLong(i);
	    				if (nLong == (int)nLong)
	    					values.add((int)nLong);
	    				else
	    					values.add(nLong);
	    				break;
	    			case DB_TYPE_REAL:
	    				// A Float where the value fits a float, else a Double.
	    				double dReal = c.getDouble(i);
	    				if (dReal == (float)dReal)
	    					values.add((float)dReal);
	    				else
	    					values.add(dReal);
	    				break;
	    			case DB_TYPE_NONE:
	    				byte[] blob = c.getBlob(i);
	    				values.add(blob);
	    				break;
	    			case Cursor.FIELD_TYPE_NULL:
	    				values.add(null);
	    				break;
	    			default:
	    				Log.e(LOG_TAG, "VirtualCardDatabase getEntryValues error: unknown field type");
	    				c.close();
	    				dbClose();
	    				return null;
	    			}
	    		}
	    	}
	    	else
	    	{
	    		Log.w(LOG_TAG, "VirtualCardDatabase getEntryValues warning: failed to find entry");
	    	}
	    	c.close();
    		dbClose();
    		
	    	return values;
	    }
	    
	    /**
	     * Insert entry
	     * 
	     * @param tableName
	     * @param entryValues
	     * @return Entry key or -1 if insertion failed
	     */
	    private long insertEntry(String tableName, ContentValues entryValues)
	    {
	    	if ((tableName == null) || (entryValues == null))
	    	{
	    		Log.e(LOG_TAG, "VirtualCardDatabase insertEntry invalid input parameter(s)");
	    		return -1;
	    	}
	    	
	    	Log.i(LOG_TAG, "VirtualCardDatabase insertEntry: " + tableName);
	    	
	    	dbOpen();
	    		
	    	long nId = -1;
	    	// Exceptions from insert are not caught here; the database would stay open if one
	    	// escaped.
	    	nId = db.insert(tableName, null, entryValues);
	    	
	    	dbClose();
	    	
	    	if (nId == -1)
	    	{
	    		Log.e(LOG_TAG, "VirtualCardDatabase insertEntry error: failed to insert entry");
	    		return -1;
	    	}
	    	else
	    		return nId;
	    }
	    
	    /**
	     * Delete an entry
	     * 
	     * @param tableName
	     * @param queryFieldName
	     * @param queryFieldValue
	     * @return True if succeeded otherwise false
	     */
	    private boolean deleteEntry(String tableName, String queryFieldName, Object queryFieldValue)
	    {
	    	// Unlike getEntryValues, a null value is allowed here and means "delete every row".
	    	if ((tableName == null) || (queryFieldValue instanceof byte[]))
	    	{
	    		Log.e(LOG_TAG, "VirtualCardDatabase deleteEntry invalid input parameter(s)");
	    		return false;
	    	}
	    	
	    	// assign _id to queryFieldName if it is null
	    	if (queryFieldName == null)
	    		queryFieldName = COLUMN_ID;
	    	
	    	Log.i(LOG_TAG, "VirtualCardDatabase deleteEntry: " + tableName);
	    	
	    	dbOpen();
	    	
	    	int nDeleteCount = 0;
	    	// delete all entries that match the criteria, or every entry if no value is given
	    	try
	    	{
		    	if (queryFieldValue == null)
		    		nDeleteCount = db.delete(tableName, null, null); // delete all entries in table
		    	else
		    		nDeleteCount = db.delete(tableName,
		    								queryFieldName + "=?", // "_id" if queryFieldName is null
		    								new String[] { String.valueOf(queryFieldValue) }); // selectionArgs
	    	}
	    	catch (Exception e)
	    	{
	    		Log.e(LOG_TAG, "VirtualCardDatabase deleteEntry exception", e);
	    		dbClose();
	    		return false;
	    	}
	    	
    		dbClose();
	    	
    		// Deleting from an empty table, or matching nothing, counts as failure.
    		if (nDeleteCount <= 0)
    		{
    			Log.w(LOG_TAG, "VirtualCardDatabase deleteEntry warning: no entry deleted");
    			return false;
    		}
    		else
    		{
    			return true;
    		}
	    }
	}
}
