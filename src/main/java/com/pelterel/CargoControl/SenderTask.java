/*
 * Uploads new cargo location rows from a local SQLite file to a sync server, running on a timer.
 * Each run opens the database read-only and reads the server URL from the config table into a
 * static field. It then collects rows whose id is above the last id kept in preferences, posts
 * them as one JSON object, and moves the stored id forward only when the server reports success.
 * sendData relies on run having set syncUrl first, and a failed send leaves the stored id as it
 * was, so the next run sends the same rows again.
 */
package com.pelterel.CargoControl;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SenderTask extends TimerTask {

    private Context mContext;
    private static final String TAG = "SenderTask";

    /**
     * Static, so it is shared by every instance. It is empty until a run reads the SYNC URL row,
     * and each run overwrites it before calling sendData.
     */
    private static String syncUrl = "";

    private LogHelper logger;

    /**
     * The context is kept for reaching preferences, the files directory and LogHelper, which is
     * initialised here once per task.
     */
    public SenderTask(Context cont) {
        mContext = cont;
        logger = new LogHelper();
        logger.init(mContext);
    }

    @Override
    public void run() {

        //получить информацию о последней отправленной локации
        SharedPreferences sendInfo = mContext.getSharedPreferences("send_info",
                Context.MODE_PRIVATE);

        // Opened read-only because this task only reads; the sent position is kept in preferences
        // instead. An open failure leaves db null, so the timer goes on.
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(
                    mContext.getFilesDir().getPath() + "/data.s3db", null,
                    SQLiteDatabase.OPEN_READONLY
                            + SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException e) {
            // logged below as no connection
        }
        if (db != null) {
            try {
                Cursor cr = db.rawQuery(
                        "select param_value from cfg_parameters where param_name='SYNC URL'",
                        new String[] {});
                try {
                    // If there is no SYNC URL row, moveToFirst returns false and getString throws.
                    // The outer catch logs this, so nothing is sent on that run.
                    cr.moveToFirst();
                    syncUrl = cr.getString(cr.getColumnIndex("param_value"));
                    Log.e(TAG, "syncUrl=" + syncUrl);
                } finally {
                    cr.close();
                }
                
                //получить последнюю отправленную операцию из настроек
                long lastOperId = sendInfo.getLong("last_oper_id", 0);
                // Ends as the highest id read. Rows come in time_point order, which need not be id
                // order, and every row sent has an id above lastOperId.
                long operId = 0;
                Log.e(TAG, "lastOperId=" + lastOperId);

                //подготовить массив для отправки всех локаций
                JSONArray locations = new JSONArray();

                //получить все локации, с последней отправленной локации
                cr = db.rawQuery(
                        "select id,time_point,employee_id,latitude,longitude from jrn_cargo_locations where (id>?) order by time_point",
                        new String[] { Long.toString(lastOperId) });
                if (cr != null) {
                    try {
                        boolean b = cr.moveToFirst();
                        while (b) {
                            // Example: with lastOperId 4 and rows coming in time order with ids 5,
                            // 7, 6, operId ends as 7, and all three rows are sent.
                            operId = Math.max(operId, cr.getLong(cr.getColumnIndex("id")));
                            JSONObject json = new JSONObject();
                            json.put("employee_id",
                                    cr.getLong(cr.getColumnIndex("employee_id")));
                            json.put("time_point", cr.getString(cr
                                    .getColumnIndex("time_point")));
                            json.put("latitude", cr.getDouble(cr
                                    .getColumnIndex("latitude")));
                            json.put("longitude", cr.getDouble(cr
                                    .getColumnIndex("longitude")));
                            locations.put(json);
                            b = cr.moveToNext();
                        }
                    } finally {
                        cr.close();
                    }
                }

                //если есть локации для отправки
                if (locations.length() > 0) {

                    JSONObject data = new JSONObject();
                    data.put("items", locations);

                    //отправить на сервис
                    if (sendData(data)) {
                        //если прошла успешно, то сохранить о последней отправленной операции
                        SharedPreferences.Editor editor = sendInfo.edit();
                        // Saved only after the server confirms. apply queues the write without
                        // waiting for it to reach disk.
                        editor.putLong("last_oper_id", operId);
                        editor.apply();
                    }
                }

            } catch (Exception e) {
            	e.printStackTrace();
                logger.writeLog(mContext,e.getMessage());
                logger.writeLog(mContext,e.getStackTrace());
            } finally {
                // Runs on every exit from the try, including after a failed send.
                db.close(); 
            }

        } else {
            logger.writeLog(mContext,"Can't connect to database.");
        }
    }

    //функция отпраки данных на сервис по указанному URL
    private boolean sendData(JSONObject json) {
        // Stays false unless the reply is HTTP 200 with a JSON body whose "status" is "success". A
        // 200 body that is not JSON throws and also gives false.
        boolean result=false;
        try {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            OkHttpClient client = new OkHttpClient.Builder().build();

            logger.writeLog(mContext, " >> send locations: " + json.toString());

            RequestBody body = RequestBody.create(json.toString(), JSON);

            // The whole base URL is lowercased, and the API path is appended after it.
            Request httpRQ = new Request.Builder().url(syncUrl.toLowerCase()+"/api/cargo_locations/")
                    .addHeader("X-Requested-With", "XMLHttpRequest").post(body).build();

            Response response = client.newCall(httpRQ).execute();
            int responseCode = response.code();
            // The body is read and logged whatever the status code, so error replies also show up
            // in the log.
            String respData = response.body().string().trim();
            logger.writeLog(mContext, " << " + respData);
            
            if (responseCode == 200) {
                //вернуть результат (зависит от ответа сервиса)
                JSONObject resp = new JSONObject(respData);
                if (resp.has("status")) {
                	result = (resp.getString("status").equals("success"));
                }
            }
            
        } catch (Exception e) {
            logger.writeLog(mContext, "Error while sending data: " + e.getMessage());
            logger.writeLog(mContext, e.getStackTrace());
            e.printStackTrace();
        }
        return result;
    }

}
