/*
 * Exercises Bd1Manager against a Bd1Service registered in Robolectric's ServiceManager shadow.
 * Each test registers a service, calls the manager, then checks return values and the broadcasts
 * the service sent. setUp grants the three permissions and clears the static instance fields, so a
 * test must call register after setUp or the manager finds no service. Broadcasts are read back
 * through broadcasts and last, which first drain the main looper so sends still queued are
 * counted.
 */
package com.cydaza.bd1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * ServiceManager.addService stores nothing under Robolectric, so each test registers the service
 * as the system's registry would; the process-wide instances are cleared between tests, as a new
 * process has them.
 */
@RunWith(RobolectricTestRunner.class)
public class Bd1ManagerTest {
    /**
     * The card number the module reports first in ICXX; a TXSQ addressed to it comes back as a
     * TXXX, while a TXSQ to any other number does not.
     */
    private static final int CARD = 250001;
    private Application app;
    private Bd1Manager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The caller's and the receivers' permissions; here one process is all three.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS);
        // The manager is fetched before the clears, and the calls in the tests still go to the
        // service registered afterwards.
        manager = Bd1Manager.getDefault();
        clear(Bd1Service.class, "sInstance");
        clear(Bd1Manager.class, "sService");
    }

    /**
     * Publishes the service under BD1_SERVICE so the manager's lookup finds it, and returns the
     * same object.
     */
    private Bd1Service register(Bd1Service service) {
        ShadowServiceManager.addBinderService(Bd1Manager.BD1_SERVICE, IBd1Service.class, service);
        return service;
    }

    @Test
    public void enableAndDisableAreBroadcast() {
        // With bd1_mode unset, a service from init starts disabled, which the first assertion
        // checks.
        register(Bd1Service.init(app));
        assertFalse(manager.isEnabled());
        assertTrue(manager.enable());
        assertTrue(manager.isEnabled());
        // EXTRA_BD1_ENABLED is 1 after enable and 0 after disable; the default of -1 makes a
        // missing extra fail the assertion.
        assertEquals(1, last(Bd1Manager.BD1_ENABLED_CHANGED_ACTION).getIntExtra(Bd1Manager.EXTRA_BD1_ENABLED, -1));

        assertTrue(manager.disable());
        assertFalse(manager.isEnabled());
        assertEquals(0, last(Bd1Manager.BD1_ENABLED_CHANGED_ACTION).getIntExtra(Bd1Manager.EXTRA_BD1_ENABLED, -1));
        // Disabled, the module takes no requests.
        assertFalse(manager.requestICJC());

        assertTrue(manager.enable());
        // settingsDisable turns the module off with one broadcast, and a later disable on a module
        // already off returns true but sends none, so the count stays at changes + 1.
        int changes = broadcasts(Bd1Manager.BD1_ENABLED_CHANGED_ACTION).size();
        assertTrue(manager.settingsDisable());
        assertFalse(manager.isEnabled());
        assertEquals(changes + 1, broadcasts(Bd1Manager.BD1_ENABLED_CHANGED_ACTION).size());
        assertTrue(manager.disable());
        assertEquals(changes + 1, broadcasts(Bd1Manager.BD1_ENABLED_CHANGED_ACTION).size());
    }

    @Test
    public void serviceEnablesItselfWhenBd1ModeIsOn() {
        // bd1_mode is set before the service is built and no enable call follows, so isEnabled
        // being true comes from this setting alone.
        Settings.Global.putInt(app.getContentResolver(), "bd1_mode", 1);
        register(new Bd1Service(app));
        assertTrue(manager.isEnabled());
    }

    @Test
    public void requestsAreAnsweredWithTheirReports() {
        register(Bd1Service.init(app));
        assertTrue(manager.enable());

        assertTrue(manager.requestICJC());
        // ICXX carries eight ints with the card number first; getICInfo returns seven of them, the
        // same values with index 1 left out, so ICXX {c, x, a, b, d, e, f, g} gives {c, a, b, d,
        // e, f, g}.
        int[] icxx = last(Bd1Manager.BD1_ICXX_REPORT_ACTION).getIntArrayExtra(Bd1Manager.EXTRA_BD1_ICXX);
        assertEquals(8, icxx.length);
        assertEquals(CARD, icxx[0]);
        assertArrayEquals(new int[]{icxx[0], icxx[2], icxx[3], icxx[4], icxx[5], icxx[6], icxx[7]}, manager.getICInfo());

        // A TXSQ to the module's own card gets an FKXX with flag 0 naming TXSQ, and also a TXXX
        // carrying the text, with CARD as its id extra.
        assertTrue(manager.requestTXSQ(Integer.toString(CARD), "hello"));
        Intent fkxx = last(Bd1Manager.BD1_FKXX_REPORT_ACTION);
        assertEquals(0, fkxx.getIntExtra(Bd1Manager.EXTRA_BD1_FKXX_FLAG, -1));
        assertEquals("TXSQ", fkxx.getStringExtra(Bd1Manager.EXTRA_BD1_FKXX_CMD));
        Intent txxx = last(Bd1Manager.BD1_TXXX_REPORT_ACTION);
        assertEquals("hello", txxx.getStringExtra(Bd1Manager.EXTRA_BD1_TXXX));
        assertEquals(CARD, txxx.getIntExtra(Bd1Manager.EXTRA_BD1_TXXX_ID, -1));
        // A null target number is refused with false.
        assertFalse(manager.requestTXSQ(null, "hello"));

        // A message to another card is only acknowledged.
        int received = broadcasts(Bd1Manager.BD1_TXXX_REPORT_ACTION).size();
        assertTrue(manager.requestTXSQ("250002", "elsewhere"));
        assertEquals(received, broadcasts(Bd1Manager.BD1_TXXX_REPORT_ACTION).size());

        // SJSC answers with a six-int SJXX whose first entry matches the current UTC year.
        assertTrue(manager.requestSJSC(1));
        int[] sjxx = last(Bd1Manager.BD1_SJXX_REPORT_ACTION).getIntArrayExtra(Bd1Manager.EXTRA_BD1_SJXX);
        assertEquals(6, sjxx.length);
        assertEquals(Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR), sjxx[0]);

        // XTZJ answers with one ZJXX intent holding four check values and six power values.
        assertTrue(manager.requestXTZJ(1));
        Intent zjxx = last(Bd1Manager.BD1_ZJXX_REPORT_ACTION);
        assertEquals(4, zjxx.getIntArrayExtra(Bd1Manager.EXTRA_BD1_ZJXX).length);
        assertEquals(6, zjxx.getIntArrayExtra(Bd1Manager.EXTRA_BD1_POWER).length);

        // DWSQ answers with a fixed position, compared within 1e-9 because the values are doubles.
        assertTrue(manager.requestDWSQ(1));
        double[] dwxx = last(Bd1Manager.BD1_DWXX_REPORT_ACTION).getDoubleArrayExtra(Bd1Manager.EXTRA_BD1_DWXX);
        assertEquals(55.7558, dwxx[0], 1e-9);
        assertEquals(37.6173, dwxx[1], 1e-9);
    }

    @Test
    public void callersAndReceiversNeedTheirPermissions() {
        // Each step denies one permission, expects a refusal or a lost broadcast, then grants it
        // back so later steps run with all three.
        register(Bd1Service.init(app));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // enable needs ACCESS_FINE_LOCATION; the refused call leaves the module off.
        assertThrows(SecurityException.class, manager::enable);
        assertFalse(manager.isEnabled());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(manager.enable());

        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        // The sender of a TXSQ needs SEND_SMS.
        assertThrows(SecurityException.class, () -> manager.requestTXSQ(Integer.toString(CARD), "hello"));
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);

        List<String> received = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra(Bd1Manager.EXTRA_BD1_TXXX));
            }
        }, new IntentFilter(Bd1Manager.BD1_TXXX_REPORT_ACTION));
        // Without RECEIVE_SMS the send still returns true, but the receiver is not given that
        // TXXX, so only "seen" arrives; the looper is idled first because receivers run on the
        // main thread.
        shadowOf(app).denyPermissions(Manifest.permission.RECEIVE_SMS);
        assertTrue(manager.requestTXSQ(Integer.toString(CARD), "unseen"));
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        assertTrue(manager.requestTXSQ(Integer.toString(CARD), "seen"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("seen"), received);
    }

    @Test
    public void withoutAServiceEveryCallFailsQuietly() {
        // With the service marked unavailable, each manager call returns false or null instead of
        // throwing.
        ShadowServiceManager.setServiceAvailability(Bd1Manager.BD1_SERVICE, false);
        assertFalse(manager.enable());
        assertFalse(manager.disable());
        assertFalse(manager.settingsDisable());
        assertFalse(manager.isEnabled());
        assertNull(manager.getICInfo());
        assertFalse(manager.requestDWSQ(1));
        assertFalse(manager.requestTXSQ("1", "x"));
        assertFalse(manager.requestICJC());
        assertFalse(manager.requestXTZJ(1));
        assertFalse(manager.requestSJSC(1));
    }

    /**
     * Idles the main looper first so that broadcasts queued by the service are recorded, then
     * keeps the ones sent to OWNER with this action, in send order.
     */
    private List<Intent> broadcasts(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getBroadcastIntentsForUser(android.os.UserHandle.OWNER).stream()
                .filter(intent -> action.equals(intent.getAction())).collect(java.util.stream.Collectors.toList());
    }

    /**
     * The most recent broadcast with this action; fails the test with the action name if there was
     * none.
     */
    private Intent last(String action) {
        List<Intent> intents = broadcasts(action);
        assertFalse(action + " was not broadcast", intents.isEmpty());
        Intent intent = intents.get(intents.size() - 1);
        assertNotNull(intent);
        return intent;
    }

    /**
     * Nulls a static field by reflection; the null target works only because the field is static.
     */
    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
