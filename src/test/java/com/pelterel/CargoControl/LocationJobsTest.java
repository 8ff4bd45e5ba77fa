/*
 * Tests the location service and its two timer tasks against a database built from the shipped
 * schema. S1LocationService must go foreground, request GPS updates and stop on a "stop" extra.
 * LocationTask must store the latest fix with the configured employee id, and both tasks must
 * survive a missing database. SenderTask must post new rows to a local SyncServer and advance
 * last_oper_id only on success. setUp grants fine location and builds the database; tearDown
 * closes it and stops any server a test started.
 */
package com.pelterel.CargoControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    private Application app;
    private SQLiteDatabase db;
    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted first, because the service and LocationTask both ask for GPS updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        db = Database.create(app);
    }

    @After
    public void tearDown() {
        db.close();
        // Only the sender test starts a server, so the field can be null here.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void serviceGoesForegroundWithBothTasksAndStopsOnStopExtra() throws Exception {
        ServiceController<S1LocationService> controller =
                Robolectric.buildService(S1LocationService.class, new Intent(app, S1LocationService.class));
        // create() followed by startCommand with flags 0 and start id 1 runs onStartCommand once,
        // as a first start would.
        S1LocationService service = controller.create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);

        Notification notification = shadow.getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(1, shadow.getLastForegroundNotificationId());
        assertEquals("CargoControl", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one GPS request shows the service registered a single listener.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // The timer fields are private and are read by reflection. Both must be non-null after the
        // start.
        assertNotNull(field(service, "locationTimer"));
        assertNotNull(field(service, "senderTimer"));

        // A second start with stop=true and start id 2 must end the foreground state and stop the
        // service itself. destroy() then finishes the lifecycle.
        controller.withIntent(new Intent(app, S1LocationService.class).putExtra("stop", true)).startCommand(0, 2);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void locationTaskStoresTheLastFixWithTheEmployeeIdAndNothingWithoutAFix() throws Exception {
        // The id is stored as text, and the row below must read it back as the integer 42.
        Database.setParameter(db, "EMPLOYEE ID", "42");
        LocationTask task = new LocationTask(app);

        // No fix has arrived yet, so this run inserts nothing.
        task.run();
        assertEquals(0, count());

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The first fix is a decoy. The 6 s that follow let the second fix through, so the row
        // must hold 55.7558, 37.6173 and not 55.1, 37.2.
        shadowOf(locationManager).simulateLocation(location(55.1, 37.2));
        // The listener takes a fix at most every 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        shadowOf(locationManager).simulateLocation(location(55.7558, 37.6173));
        shadowOf(Looper.getMainLooper()).idle();
        // Close-guard errors are counted before the run, so any rise afterwards comes from
        // something the run left unclosed.
        int open = ShadowCloseGuard.getErrors().size();
        task.run();
        // The run leaves no cursor open.
        assertEquals(open, ShadowCloseGuard.getErrors().size());

        try (Cursor cr = db.rawQuery("select latitude, longitude, employee_id, time_point from jrn_cargo_locations", null)) {
            assertEquals(1, cr.getCount());
            cr.moveToFirst();
            assertEquals(55.7558, cr.getDouble(0), 1e-9);
            assertEquals(37.6173, cr.getDouble(1), 1e-9);
            assertEquals(42, cr.getLong(2));
            // time_point is only checked to be set, since its value follows the clock.
            assertNotNull(cr.getString(3));
        }

        // West of Greenwich and south of the equator, on a device whose locale writes a decimal
        // comma and U+2212 as its minus sign.
        Locale.setDefault(new Locale("sv", "SE"));
        // A new task is built under the changed locale. The new row must still read back as
        // -34.6037, -58.3816.
        task = new LocationTask(app);
        // Another 6 s pass so that this fix clears the 5 s minimum after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        shadowOf(locationManager).simulateLocation(location(-34.6037, -58.3816));
        shadowOf(Looper.getMainLooper()).idle();
        task.run();
        // Newest first by id, so the first row is the one just written.
        try (Cursor cr = db.rawQuery("select latitude, longitude from jrn_cargo_locations order by id desc", null)) {
            assertEquals(2, cr.getCount());
            cr.moveToFirst();
            assertEquals(-34.6037, cr.getDouble(0), 1e-9);
            assertEquals(-58.3816, cr.getDouble(1), 1e-9);
        }
    }

    @Test
    public void tasksOutliveAMissingDatabase() throws Exception {
        db.close();
        // Once the file is deleted, the check after the runs shows that neither task recreated it.
        assertTrue(new File(app.getFilesDir(), "data.s3db").delete());
        // An exception out of run() would end the timer's thread, and every later run with it.
        new LocationTask(app).run();
        new SenderTask(app).run();
        assertFalse(new File(app.getFilesDir(), "data.s3db").exists());
    }

    @Test
    public void senderTaskPostsNewRowsAndMovesLastOperIdOnlyOnSuccess() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back.
        server = new SyncServer(0);
        String url = "http://127.0.0.1:" + server.getPort();
        Database.setParameter(db, "SYNC URL", url);
        // With no rows, nothing is posted and last_oper_id stays at its default of 0.
        new SenderTask(app).run();
        assertEquals(0, server.getItems().size());
        assertEquals(0, lastOperId());

        long first = insertLocation("2026-12-01 10:00:00", 55.1, 37.2);
        long second = insertLocation("2026-12-01 10:01:00", 55.2, 37.3);

        new SenderTask(app).run();
        List<JSONObject> items = server.getItems();
        assertEquals(2, items.size());
        assertEquals(55.1, items.get(0).getDouble("latitude"), 1e-9);
        assertEquals(7, items.get(1).getLong("employee_id"));
        assertEquals("2026-12-01 10:01:00", items.get(1).getString("time_point"));
        // After a successful post, last_oper_id becomes the id of the last row sent.
        assertEquals(second, lastOperId());

        // A server that answers anything but success leaves last_oper_id where it was.
        long third = insertLocation("2026-12-01 10:02:00", 55.3, 37.4);
        // Adding /missing to the base URL moves the request off the one path the server handles,
        // so no success comes back and nothing is stored.
        Database.setParameter(db, "SYNC URL", url + "/missing");
        new SenderTask(app).run();
        assertEquals(second, lastOperId());
        assertEquals(2, server.getItems().size());

        // So the same row goes again on the next run.
        Database.setParameter(db, "SYNC URL", url);
        // With the URL restored, the next run sends again from last_oper_id. Only the third row
        // goes, bringing the server's total to three.
        new SenderTask(app).run();
        items = server.getItems();
        assertEquals(3, items.size());
        assertEquals(55.3, items.get(2).getDouble("latitude"), 1e-9);
        assertEquals(third, lastOperId());
        // Ids rise in insertion order, and the last_oper_id checks above rely on that.
        assertTrue(first < second);
    }

    /**
     * employee_id is fixed at 7. max(id), read right after the insert, is the id of the new row.
     */
    private long insertLocation(String timePoint, double latitude, double longitude) {
        db.execSQL("insert into jrn_cargo_locations(time_point, latitude, longitude, employee_id) values (?, ?, ?, 7)",
                new Object[]{timePoint, latitude, longitude});
        try (Cursor cr = db.rawQuery("select max(id) from jrn_cargo_locations", null)) {
            cr.moveToFirst();
            return cr.getLong(0);
        }
    }

    /**
     * Reads the sender's progress marker from send_info, or 0 when it was never written.
     */
    private long lastOperId() {
        return app.getSharedPreferences("send_info", Context.MODE_PRIVATE).getLong("last_oper_id", 0);
    }

    private int count() {
        try (Cursor cr = db.rawQuery("select count(*) from jrn_cargo_locations", null)) {
            cr.moveToFirst();
            return cr.getInt(0);
        }
    }

    /**
     * The fix carries the current wall-clock time and elapsed-realtime stamp of the moment it is
     * simulated.
     */
    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
