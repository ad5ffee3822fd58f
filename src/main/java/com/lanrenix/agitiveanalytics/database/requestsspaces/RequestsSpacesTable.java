/*
 * Names and SQL types of the RequestsSpaces columns, which RequestsSpacesDatabaseManager joins
 * into its CREATE TABLE statement and uses in every query.
 */
package com.lanrenix.agitiveanalytics.database.requestsspaces;

public class RequestsSpacesTable
{
    public static final String TABLE_NAME                             = "RequestsSpaces";

    public static final String COLUMN_NAME_ID                         = "ID";
    public static final String COLUMN_TYPE_ID                         = "INTEGER PRIMARY KEY";

    public static final String COLUMN_NAME_SESSION_ID                 = "SessionID";
    public static final String COLUMN_TYPE_SESSION_ID                 = "TEXT NOT NULL";

    public static final String COLUMN_NAME_SESSION_TIME               = "SessionTime";
    public static final String COLUMN_TYPE_SESSION_TIME               = "INTEGER NOT NULL";

    /**
     * The begin-time column is named Timestamp, the same name ScreensTable gives its own timestamp
     * column in the other table.
     */
    public static final String COLUMN_NAME_BEGIN_TIMESTAMP            = "Timestamp";
    public static final String COLUMN_TYPE_BEGIN_TIMESTAMP            = "INTEGER NOT NULL";

}
