package com.pelterel.CargoControl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.TimerTask;

/**
 * Timer task that stores the last GPS fix in jrn_cargo_locations on each run. The constructor
 * registers the listener without a Looper, so it must run on a thread that has one; the service
 * constructs it from onStartCommand.
 */
public class LocationTask extends TimerTask {


    private static final String TAG = "LocationTask";
    private Context mContext;
    private double latitude = 0.0;
    private double longitude = 0.0;
    private DecimalFormat num_format;
    private LocationManager locationManager;
    private LogHelper logger;

    public LocationTask(Context context)
    {
        mContext = context;
        // Always at least one integer digit and one decimal, and at most six decimals. For
        // example, 37.5 gives "37.5" and 0 gives "0.0". SQL's digits, point and minus sign,
        // whatever the device's locale.
        num_format = new DecimalFormat( "####0.0#####", DecimalFormatSymbols.getInstance(Locale.ROOT) );
        logger=new LogHelper();
        logger.init(context);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null)
            try {
                LocationListener locationListener = new MyLocationListener();
                // Updates arrive at most every 5000 ms or after 10 m of movement. If the
                // permission is missing, only the log entry remains, no fix ever arrives, and
                // run() inserts nothing.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);
            } catch (SecurityException e) {
                Log.e(TAG, e.getMessage());
            }
    }

    /**
     * Each fix overwrites both fields under the task's lock, so run() stores one fix's pair, the
     * last one set.
     */
    private class MyLocationListener implements LocationListener {
        public void onLocationChanged(Location loc)
        {
            synchronized (LocationTask.this) {
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
            }
            logger.writeLog(mContext, "latitude=" + latitude + ", longitude=" + longitude);
        }

        public void onProviderDisabled(String provider)
        {}
        public void onProviderEnabled(String provider)
        {}
        public void onStatusChanged(String provider, int status, Bundle extras)
        {}

    }


    public class MeterException extends Exception {
        private int errCode;

        public MeterException(int errorCode, String errorStr) {
            super(errorStr);
            errCode = errorCode;
        }
    }

    @Override
    public void run() {
        // Opened and closed on every run. An open failure leaves db null, so the timer goes on.
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(mContext.getFilesDir().getPath()+"/data.s3db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS|SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            // logged below as no connection
        }

        if (db!=null) {
            try {
                double latitude, longitude;
                synchronized (this) {
                    latitude = this.latitude;
                    longitude = this.longitude;
                }
                // The initial 0.0 values mean "no fix yet". A row is inserted once a fix has set
                // either coordinate, negative ones (south, west) included.
                if (latitude!=0.0 || longitude!=0.0)
                {
                    // Stays 0 when the EMPLOYEE ID parameter is missing or not a whole number.
                    long employee_id = 0;
                    Cursor cr = db.rawQuery("select param_value from cfg_parameters where param_name='EMPLOYEE ID'", new String[0]);
                    if( cr.moveToFirst() )
                    {
                        String val = cr.getString(cr.getColumnIndex("param_value"));
                        try {employee_id = Long.parseLong(val);}
                        catch (Exception e) {}
                    }
                    cr.close();

                    StringBuilder sb = new StringBuilder("");
                    sb.setLength(0);
                    sb.append("insert into jrn_cargo_locations(time_point,latitude,longitude,employee_id)values(datetime('now','localtime'),");
                    // A comma here would split the value inside the SQL VALUES list; num_format
                    // writes a point.
                    sb.append(num_format.format(latitude).replace(',','.'));
                    sb.append(",");
                    sb.append(num_format.format(longitude).replace(',','.'));
                    sb.append(",");
                    sb.append(employee_id);
                    sb.append(")");

                    db.execSQL(sb.toString());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                logger.writeLog(mContext, ex.getMessage());
                logger.writeLog(mContext, ex.getStackTrace());
            } finally {
                db.close();
            }
        } else
            Log.e(TAG, "Can't connect to database.");
    }

}
