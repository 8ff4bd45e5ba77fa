/*
 * Builds data.s3db in the files directory from the data.s3db.sql resource, so tests run against
 * the shipped schema. It also offers a helper that writes name/value rows into cfg_parameters.
 */
package com.pelterel.CargoControl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** data.s3db laid out from the shipped schema, as the app's C++ part makes it. */
final class Database {
    static SQLiteDatabase create(Context context) throws Exception {
        String schema;
        try (InputStream in = Database.class.getResourceAsStream("/data.s3db.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getFilesDir().getPath() + "/data.s3db", null);
        // Line comments are stripped before the split on semicolons. Empty pieces, such as the one
        // after the last semicolon, are skipped.
        for (String statement : schema.replaceAll("--[^\n]*", "").split(";")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
        return db;
    }

    static void setParameter(SQLiteDatabase db, String name, String value) {
        // Bound arguments let names with spaces, such as "EMPLOYEE ID", pass as plain values.
        db.execSQL("insert or replace into cfg_parameters(param_name, param_value) values (?, ?)", new Object[]{name, value});
    }
}
