/*
 * Names and SQL types for the Events table's columns; EventsDatabaseManager joins each name with
 * its type to build the CREATE TABLE statement and uses the names in its queries. ID is declared
 * INTEGER PRIMARY KEY, so SQLite fills it on insert.
 */
package com.lanrenix.agitiveanalytics.database.events;

public abstract class EventsTable {

    public static final String TABLE_NAME = "Events";

    public static final String COLUMN_NAME_ID = "ID";
    public static final String COLUMN_NAME_CATEGORY = "Category";
    public static final String COLUMN_NAME_ACTION = "Action";
    public static final String COLUMN_NAME_LABEL = "Label";
    public static final String COLUMN_NAME_ARGUMENTS = "Arguments";
    public static final String COLUMN_NAME_TIMESTAMP = "Timestamp";
    public static final String COLUMN_NAME_REQUESTS_SPACE_DATABASE_ID = "RequestsSpaceID";

    public static final String COLUMN_TYPE_ID = "INTEGER PRIMARY KEY";
    public static final String COLUMN_TYPE_CATEGORY = "TEXT NOT NULL";
    public static final String COLUMN_TYPE_ACTION = "TEXT NOT NULL";
    public static final String COLUMN_TYPE_LABEL = "TEXT NOT NULL";
    public static final String COLUMN_TYPE_ARGUMENTS = "TEXT NOT NULL";
    public static final String COLUMN_TYPE_TIMESTAMP = "INTEGER NOT NULL";
    /**
     * Links each event to a RequestsSpaces row, and deleting that row deletes its events; SQLite
     * applies this only on connections with foreign keys enabled.
     */
    public static final String COLUMN_TYPE_REQUESTS_SPACE_DATABASE_ID = "INTEGER REFERENCES RequestsSpaces(ID) ON DELETE CASCADE";

}
