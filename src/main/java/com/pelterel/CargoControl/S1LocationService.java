/*
 * Runs as a foreground service that shows an ongoing notification and drives two periodic tasks,
 * LocationTask and SenderTask, each on its own daemon Timer. onCreate sets up the notification,
 * each start command either stops the service or restarts both timers, and onDestroy cancels them.
 * The timer fields are the shared state that runServer and stopTimers both go through, and a null
 * field means that timer is not running.
 */
package com.pelterel.CargoControl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Timer;

import org.qtproject.qt5.android.bindings.QtService;

public class S1LocationService extends QtService
{

    private static final String TAG = "S1LocationService";

    private Timer locationTimer = null;
    private LocationTask locationTask = null;

    private Timer senderTimer = null;
    private SenderTask senderTask = null;
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG,"Creating Service");


        try {
        	// The activity class is looked up by name; if the lookup fails, the catch below logs
        	// it and the service goes on without a foreground notification.
        	Class<?> mainActivity = Class.forName("org.qtproject.qt5.android.bindings.QtActivity");


            Intent notificationIntent = new Intent(this, mainActivity);

            PendingIntent pendingIntent = PendingIntent.getActivity(this,
        			0, notificationIntent, 0);

    		Notification notification;

    		// From Android O a notification needs a channel, so one is created before the
    		// notification is built.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    			String channelId = "my_channel_01";
    			String title = getString(R.string.app_name);
    			NotificationChannel channel = new NotificationChannel(
    					channelId,
    					title,
    					NotificationManager.IMPORTANCE_DEFAULT);
    			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);

    			Notification.Builder notificationBuilder = new Notification.Builder(
    					getApplicationContext(), channelId);

    			notification = notificationBuilder.setContentIntent(pendingIntent)
    					.setSmallIcon(R.drawable.sb_icon)
    					.setContentTitle(getString(R.string.app_name))
    					.setCategory(Notification.CATEGORY_SERVICE).build();

    	        // These flags keep the notification from being swiped away or cleared.
    	        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
                startForeground(1,notification);
    		} else {
    	        NotificationCompat.Builder mBuilder =
    	                new NotificationCompat.Builder(this)
    	                .setContentIntent(pendingIntent)
    	                .setSmallIcon(R.drawable.sb_icon)
    	                .setContentTitle(getString(R.string.app_name));

    	        notification = mBuilder.build();
		        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

		        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		        mNotifyMgr.notify(1,notification);
                startForeground(1,notification);
    		}
    	}

        catch (Exception e) {Log.e(TAG,e.getMessage()); e.printStackTrace();}
    }


    @Override
    public void onDestroy() {
        stopTimers();
        super.onDestroy();
        Log.i(TAG,"Destroying Service");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // A "stop" extra stops the service, otherwise the timers are (re)started
        if (intent!=null && intent.getBooleanExtra("stop", false)) {
            stopForeground(true);
            stopSelf();
        }
        else runServer();
        // START_STICKY lets the system restart the service after it is killed; such a restart may
        // bring a null intent, which the check above sends to runServer.
        return START_STICKY;
    }


    public void runServer(){

        // Cancelling first leaves both fields null, so each call normally builds fresh tasks and
        // timers.
        stopTimers();

        if( locationTimer==null )
        {
            // Each new LocationTask asks for GPS updates in its constructor.
            locationTask=new LocationTask(this);
            locationTimer=new Timer(true);
            // First run after 60 s and then every 60 s, on a daemon timer thread.
            locationTimer.scheduleAtFixedRate(locationTask, 60000, 60000);
        }

     //добавить таймер отсылки на сервер
        if( senderTimer==null )
        {
            senderTask=new SenderTask(this);
            senderTimer=new Timer(true);
            senderTimer.scheduleAtFixedRate(senderTask, 60000, 60000);
        }
    }


    public void stopTimers() {

        // A cancelled Timer cannot take new tasks, so the field is set to null for runServer to
        // build a new one.
        if (locationTimer != null) {
            try {
                locationTimer.cancel();
                locationTimer = null;
            } catch (Exception e) {
            }
        }


        if (senderTimer != null) {
            try {
                senderTimer.cancel();
                senderTimer = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding: the service is driven only through start intents.
        return null;
    }

}
