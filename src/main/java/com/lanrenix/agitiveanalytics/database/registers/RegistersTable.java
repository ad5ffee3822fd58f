/*
 * Names and SQL types for the Registers table's columns, which RegistersDatabaseManager joins into
 * its CREATE TABLE statement and uses in its queries. ID is an INTEGER PRIMARY KEY that SQLite
 * fills, and all three application columns reject NULL.
 */
package com.lanrenix.agitiveanalytics.database.registers;

public abstract class RegistersTable {

    public static final String TABLE_NAME = "Registers";

    public static final String COLUMN_NAME_ID = "ID";
    public static final String COLUMN_NAME_APPLICATION_ID = "ApplicationID";
    public static final String COLUMN_NAME_APPLICATION_VERSION = "ApplicationVersion";
    public static final String COLUMN_NAME_APPLICATION_LANGUAGE = "ApplicationLanguage";
    public static final String COLUMN_NAME_REQUESTS_SPACE_DATABASE_ID = "RequestsSpaceID";

    public static final String COLUMN_TYPE_ID = "INTEGER PRIMARY KEY";
    public static final String COLUMN_TYPE_APPLICATION_ID = "TEXT NOT NULL";
    public static final String COLUMN_TYPE_APPLICATION_VERSION = "TEXT NOT NULL";
    public static final String COLUMN_TYPE_APPLICATION_LANGUAGE = "TEXT NOT NULL";
    /**
     * Has no ON DELETE CASCADE, unlike the Events column. With foreign keys enforced, a
     * RequestsSpaces row that still has a register therefore cannot be deleted.
     */
    public static final String COLUMN_TYPE_REQUESTS_SPACE_DATABASE_ID = "INTEGER REFERENCES RequestsSpaces(ID)";

}
