/*
 * Checks the app's small Android helpers under Robolectric. The tests cover cookie lookup in a
 * cookies SQLite database laid out by hand, and string storage in the default shared preferences.
 * They also cover the device serial gated by the phone-state permission, LogHelper's stamped text
 * logs and their rotation past one megabyte, and ScanCodes starting the capture activity. Each
 * test takes the application from setUp and builds its own files or activities.
 */
package com.pelterel.CargoControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    /**
     * The pattern is two digits, a dot, two digits, a dot and four digits, then a space and three
     * colon-separated two-digit fields ending in a colon. LogHelper puts this in front of each
     * line.
     */
    private static final String STAMP = "\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d:";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void cookieIsReadFromTheWebViewDatabaseAndMissingOneIsEmpty() {
        // Cookies is expected to read app_view/Default/Cookies under the data directory. mkdirs
        // returns true only when it creates the directory.
        File dir = new File(app.getDataDir(), "app_view/Default");
        assertTrue(dir.mkdirs());
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "Cookies"), null);
        // The table holds the host_key, name and value columns that the lookups below match on and
        // return.
        db.execSQL("create table cookies(creation_utc integer not null, host_key text not null, name text not null,"
                + " value text not null, path text not null, expires_utc integer not null, is_secure integer not null,"
                + " is_httponly integer not null, unique (host_key, name, path))");
        db.execSQL("insert into cookies values (1, 'cargo.example', 'session', 'abc123', '/', 0, 1, 1)");
        db.close();

        Cookies cookies = new Cookies();
        cookies.setContext(app);
        assertEquals("abc123", cookies.getCookie("cargo.example", "session"));
        // A miss on either the name or the host gives an empty string, not null.
        assertEquals("", cookies.getCookie("cargo.example", "other"));
        assertEquals("", cookies.getCookie("elsewhere.example", "session"));
    }

    @Test
    public void sharedPrefsStoresTheStringInTheDefaultPreferences() {
        SharedPrefs prefs = new SharedPrefs();
        prefs.setContext(app);
        assertTrue(prefs.setStringValue("EMPLOYEE", "Ivanov"));
        assertEquals("Ivanov", PreferenceManager.getDefaultSharedPreferences(app).getString("EMPLOYEE", null));
    }

    @Test
    public void extUtilsSerialNeedsPhoneStatePermission() {
        // The serial is set on the Build shadow. getSerial still returns "" until READ_PHONE_STATE
        // is granted, and only then returns the set value.
        ShadowBuild.setSerial("SN-0042");
        ExtUtils utils = new ExtUtils();
        assertEquals("", utils.getSerial(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("SN-0042", utils.getSerial(app));
        assertEquals(Build.MODEL, utils.getDeviceName());
        assertEquals(Build.VERSION.RELEASE, utils.getOSVersion());
    }

    @Test
    public void logHelperWritesStampedLinesTracesAndBytes() throws Exception {
        LogHelper logger = new LogHelper();
        logger.init(app);
        // All log files read below live in this directory.
        String dir = logger.getAppStorage(app);

        logger.writeLog(app, "started");
        // The trace goes into the core log after the first line. Its first frame, this test
        // method, must follow the stamp on the second line.
        logger.writeLog(app, new Exception("boom").getStackTrace());
        logger.writeBytes(app, new byte[]{1, 2, 3});
        // Offset 2 and length 3 of "abcdef" is "cde", and the last line of the core log must end
        // with it. Separately, bytes.txt must hold exactly three bytes.
        logger.writeBytes(app, "abcdef".getBytes(StandardCharsets.US_ASCII), 2, 3);

        List<String> lines = Files.readAllLines(new File(dir, "fiscalcorelog.txt").toPath());
        assertTrue(lines.get(0).matches(STAMP + "started"));
        assertTrue(lines.get(1).matches(STAMP + "com\\.pelterel\\.CargoControl\\.AppUtilsTest\\.logHelper.*"));
        assertTrue(lines.get(lines.size() - 1).endsWith("cde"));
        assertEquals(3, Files.readAllBytes(new File(dir, "bytes.txt").toPath()).length);

        // This overload takes no Context and writes to cashboxlog.txt rather than the core log.
        assertTrue(logger.writeLog("to the cash box log"));
        assertTrue(Files.readAllLines(new File(dir, "cashboxlog.txt").toPath()).get(0).matches(STAMP + "to the cash box log"));
    }

    @Test
    public void logHelperRotatesEachLogPastOneMegabyte() throws Exception {
        LogHelper logger = new LogHelper();
        logger.init(app);
        String dir = logger.getAppStorage(app);
        File current = new File(dir, "cashboxlog.txt");

        // A file already in slot 1 is planted so its move to slot 2 can be seen.
        Files.write(new File(dir, "cashboxlog1.txt").toPath(), "older".getBytes(StandardCharsets.US_ASCII));
        try (RandomAccessFile file = new RandomAccessFile(current, "rw")) {
            // 1024*1024 = 1,048,576 bytes is not past the limit, so the next write appends and no
            // cashboxlog2.txt appears.
            file.setLength(1024 * 1024);
        }
        logger.writeLog("exactly one megabyte is kept");
        assertFalse(new File(dir, "cashboxlog2.txt").exists());

        try (RandomAccessFile file = new RandomAccessFile(current, "rw")) {
            // 1025*1024 = 1,049,600 bytes is past the limit. The next write therefore moves slot 1
            // to slot 2 and keeps the current file whole as slot 1. The new line then starts a
            // fresh one-line file.
            file.setLength(1025 * 1024);
        }
        logger.writeLog("after rotation");
        assertEquals(1025 * 1024, new File(dir, "cashboxlog1.txt").length());
        assertEquals("older", new String(Files.readAllBytes(new File(dir, "cashboxlog2.txt").toPath()), StandardCharsets.US_ASCII));
        List<String> lines = Files.readAllLines(current.toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).matches(STAMP + "after rotation"));

        // The log that the Context methods write rotates the same way.
        File core = new File(logger.getLogFile(app));
        // getLogFile gives the path of the log that the Context overloads of writeLog append to.
        try (RandomAccessFile file = new RandomAccessFile(core, "rw")) {
            file.setLength(1025 * 1024);
        }
        logger.writeLog(app, "core after rotation");
        assertEquals(1025 * 1024, new File(dir, "fiscalcorelog1.txt").length());
        assertTrue(Files.readAllLines(core.toPath()).get(0).matches(STAMP + "core after rotation"));
    }

    @Test
    public void scanOpensTheAppCaptureActivityWithAllFormatsAndNoBeep() {
        Activity activity = Robolectric.buildActivity(QtActivity.class).setup().get();
        ScanCodes scanCodes = new ScanCodes();
        scanCodes.prepare(activity);
        // scan() starts an activity rather than decoding here, so the result is checked as the
        // next started intent.
        scanCodes.scan();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Scan something", intent.getStringExtra("PROMPT_MESSAGE"));
        assertFalse(intent.getBooleanExtra("BEEP_ENABLED", true));
        // An absent SCAN_FORMATS extra sets no format filter, so all formats are accepted.
        assertFalse(intent.hasExtra("SCAN_FORMATS"));

        // Launching CaptureActivity with that intent and finding the scanner view shows that the
        // intent alone brings up the capture screen.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        assertNotNull(capture.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));
    }
}
