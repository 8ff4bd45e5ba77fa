/*
 * Looks up a single cookie value in a SQLite cookie store under the app's data directory, and logs
 * misses and query errors through LogHelper.
 */
package com.pelterel.CargoControl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Cookies
{
    private static final String TAG = "Cookies";
    private Context mContext;
    private LogHelper logger;

    /**
     * Must be called before getCookie, which needs both the context and the logger created here.
     */
    public void setContext(Context context) {
        mContext = context;
        logger = new LogHelper();
    }

    public String getCookie(String host_key, String cookie_name) {
        String result="";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mContext.getDataDir().getPath()+"/app_view/Default/Cookies", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS|SQLiteDatabase.OPEN_READONLY);
        if (db!=null) {
            try {
                // Bound parameters, so names containing quotes need no escaping; when several rows
                // match, only the first is read.
                Cursor cr = db.rawQuery("select value from cookies where name=? and host_key=?", new String[]{cookie_name, host_key});
                if (cr != null) {
                    try {
                        if (cr.moveToFirst()) {
                            result = cr.getString(cr.getColumnIndex("value"));
                        } else
                            logger.writeLog(mContext, "Can't find cookie");
                    } finally {
                            cr.close();
                        }
                    }
                } catch (Exception e) {
                e.printStackTrace();
                logger.writeLog(mContext, e.getMessage());
                } finally {
                db.close();
                }
        } else logger.writeLog(mContext, "Can't connect to database.");

        // Empty string when the cookie is missing or the query failed.
        return result;
    }

}
