package com.caldevik.guokereader.data.provider;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

/**
 * Group Shared DB
 */
public class GroupSharedDB extends SQLiteAssetHelper {
    private static final String DATABASE_NAME = "groups.db";

    private static final int DATABASE_VERSION = 1;

    /**
     * Constructor.
     * @param context the context used to open the database
     */
    public GroupSharedDB(Context context) {
        // SQLiteAssetHelper supplies this file from the app's assets; null selects the default
        // cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
