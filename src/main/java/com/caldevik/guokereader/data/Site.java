/*
 * ORMLite entity for one site row, keyed by its key string, with every column stored as text.
 * toString prints only the key and name.
 */
package com.caldevik.guokereader.data;

import com.j256.ormlite.field.DatabaseField;

public class Site {
    @DatabaseField(id = true)
    public String key;

    @DatabaseField
    public String name;

    @DatabaseField
    public String icon;

    @DatabaseField
    public String url;

    @DatabaseField
    public String introduction;

    @DatabaseField
    public String date_created;

    @Override
    public String toString() {
        return "{key = " + key + ", name = " + name + "}";
    }
}
