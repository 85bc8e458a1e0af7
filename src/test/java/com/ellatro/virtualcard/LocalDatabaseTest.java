/*
 * Runs LocalDatabase on Robolectric, opened with the name card-1. It checks creating, listing and
 * dropping tables, and inserting rows with text, integer, real and blob columns. It also reads
 * rows back by key or by a column's value, and deletes them. Every test starts from a new instance
 * made in setUp, and createPayments builds the one table used. Invalid calls are checked to give
 * null or false rather than throw.
 */
package com.ellatro.virtualcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    private LocalDatabase db;

    @Before
    public void setUp() {
        // The table-list checks expect this database to start with no tables.
        db = new LocalDatabase(RuntimeEnvironment.getApplication(), "card-1");
    }

    /**
     * The typed put overloads store an Integer, a Float and a byte[], one per column that
     * createPayments declares.
     */
    private static ContentValues entry(String name, int count, float amount, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("count", count);
        values.put("amount", amount);
        values.put("data", data);
        return values;
    }

    /**
     * Each of the four type constants is used for one column, and DB_TYPE_NONE is used for the
     * blob column. The result is createTable's boolean, which is false when the table already
     * exists.
     */
    private boolean createPayments() {
        Hashtable<String, Integer> columns = new Hashtable<>();
        columns.put("name", LocalDatabase.DB_TYPE_TEXT);
        columns.put("count", LocalDatabase.DB_TYPE_INTEGER);
        columns.put("amount", LocalDatabase.DB_TYPE_REAL);
        columns.put("data", LocalDatabase.DB_TYPE_NONE);
        return db.createTable("payments", columns);
    }

    @Test
    public void tablesAreCreatedListedAndDropped() {
        assertTrue(db.doesDatabaseExist());
        assertTrue(createPayments());
        // A second create of the same table returns false; it does not replace the table.
        assertFalse(createPayments());
        assertEquals(Collections.singletonList("payments"), db.getTableNames());
        assertTrue(db.dropTable("payments"));
        // Dropping a table that no longer exists returns false.
        assertFalse(db.dropTable("payments"));
        assertTrue(db.getTableNames().isEmpty());

        Hashtable<String, Integer> badColumns = new Hashtable<>();
        // A type code of 9 is refused, and so is a null table name below; neither throws.
        badColumns.put("x", 9);
        assertFalse(db.createTable("bad", badColumns));
        assertFalse(db.createTable(null, badColumns));
    }

    @Test
    public void entriesAreInsertedReadAndDeleted() {
        createPayments();
        // insertEntry returns the new row's key: 1, 2 and 3 for the first three rows of an empty
        // table.
        assertEquals(Integer.valueOf(1), db.insertEntry("payments", entry("coffee", 2, 3.5f, new byte[] {1, 2})));
        assertEquals(Integer.valueOf(2), db.insertEntry("payments", entry("tea", 1, 2.0f, new byte[] {3})));
        assertEquals(Integer.valueOf(3), db.insertEntry("payments", entry("coffee", 5, 1.0f, new byte[] {4})));
        assertEquals(Arrays.asList(1, 2, 3), db.getAllEntryKeys("payments"));

        String[] columns = {"name", "count", "amount", "data"};
        // With a null column name, the last argument is taken as a row key, so this reads row 2
        // (tea, 1, 2.0f, {3}) in the order of the columns asked for.
        java.util.List<Object> byId = db.getEntryValues("payments", columns, null, 2);
        assertEquals(Arrays.asList("tea", 1, 2.0f), byId.subList(0, 3));
        assertArrayEquals(new byte[] {3}, (byte[]) byId.get(3));
        // Two rows have the name coffee. Without the flag the lookup yields count 5 from row 3;
        // with true it yields count 2 from row 1.
        assertEquals(5, db.getEntryValues("payments", new String[] {"count"}, "name", "coffee").get(0));
        assertEquals(2, db.getEntryValues("payments", new String[] {"count"}, "name", "coffee", true).get(0));
        // A value that matches nothing gives an empty list, not null.
        assertTrue(db.getEntryValues("payments", columns, "name", "water").isEmpty());
        // a null field, a 64-bit integer and a double are read back as stored
        ContentValues wide = new ContentValues();
        wide.put("name", "wide");
        wide.put("count", 1700000000000L);
        wide.put("amount", 0.1);
        // No data was put, so that column reads back as null. The long 1700000000000 and the
        // double 0.1 come back as Long and Double, not cut down to the column's int or float.
        assertEquals(Arrays.asList("wide", 1700000000000L, 0.1, null),
                db.getEntryValues("payments", columns, null, db.insertEntry("payments", wide)));
        assertTrue(db.deleteEntry("payments", "name", "wide"));

        // Every matching row is removed, here rows 1 and 3, so only row 2 is left; with no match
        // left, the second call returns false.
        assertTrue(db.deleteEntry("payments", "name", "coffee"));
        assertFalse(db.deleteEntry("payments", "name", "coffee"));
        assertEquals(Collections.singletonList(2), db.getAllEntryKeys("payments"));
        // A null column and a null value delete all rows.
        assertTrue(db.deleteEntry("payments", null, null));
        assertTrue(db.getAllEntryKeys("payments").isEmpty());
    }

    @Test
    public void invalidQueriesFail() {
        createPayments();
        // A null match value, a byte[] match value, a missing table and a null row all give null
        // or false instead of throwing.
        assertNull(db.getEntryValues("payments", null, "name", null));
        assertNull(db.getEntryValues("payments", null, "data", new byte[] {1}));
        assertFalse(db.deleteEntry("payments", "data", new byte[] {1}));
        assertNull(db.getEntryValues("missing", null, null, 1));
        assertNull(db.getAllEntryKeys("missing"));
        assertFalse(db.deleteEntry("missing", null, 1));
        assertNull(db.insertEntry("payments", null));
    }
}
