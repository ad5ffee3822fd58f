/*
 * Names and SQL types of the Screens columns, which ScreensDatabaseManager uses for its CREATE
 * TABLE statement and its queries; the class is abstract and holds only constants.
 */
package com.lanrenix.agitiveanalytics.database.screens;

import com.lanrenix.agitiveanalytics.database.requestsspaces.RequestsSpacesTable;

public abstract class ScreensTable
{
    public static final String TABLE_NAME                             = "Screens";

    public static final String COLUMN_NAME_ID                         = "ID";
    public static final String COLUMN_TYPE_ID                         = "INTEGER PRIMARY KEY";

    public static final String COLUMN_NAME_SCREEN_NAME                = "Name";
    public static final String COLUMN_TYPE_SCREEN_NAME                = "TEXT NOT NULL";

    public static final String COLUMN_NAME_TIMESTAMP                  = "Timestamp";
    public static final String COLUMN_TYPE_TIMESTAMP                  = "INTEGER NOT NULL";

    public static final String COLUMN_NAME_REQUESTS_SPACE_DATABASE_ID = "RequestsSpaceDatabaseID";
    /**
     * Built from the RequestsSpacesTable constants, it reads INTEGER REFERENCES RequestsSpaces(ID)
     * ON DELETE CASCADE. It declares that deleting a requests-space row also deletes the screens
     * that reference it, and renaming that table or its ID column changes this type with it.
     */
    public static final String COLUMN_TYPE_REQUESTS_SPACE_DATABASE_ID = "INTEGER REFERENCES "
                                                                        + RequestsSpacesTable.TABLE_NAME
                                                                        + "("
                                                                        + RequestsSpacesTable.COLUMN_NAME_ID
                                                                        + ") ON DELETE CASCADE";
}
