/*
 * Starts the engine program named by the scanengine.path system property for one model and links a
 * test to it. The first line the program prints is the terminal path, which the constructor
 * publishes as ro.scan.ttydev; a daemon thread queues each later line for took. Barcodes go to the
 * program's stdin one per line, and close destroys the process.
 */
package com.cydaza.scan;

import org.robolectric.shadows.ShadowSystemProperties;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The scan engine stand-in (stubs/native/scanengine.c) on a pseudo-terminal that ro.scan.ttydev names. */
public final class ScanEngine implements Closeable {
    private final Process process;
    private final OutputStream feed;
    /**
     * Lines after the first, queued by the reader thread; took removes what it reads, so each line
     * is matched at most once.
     */
    private final BlockingQueue<String> settings = new LinkedBlockingQueue<>();
    public final String path;

    public ScanEngine(String model) throws IOException {
        process = new ProcessBuilder(System.getProperty("scanengine.path"), model).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII));
        // The path is read before the thread starts, so ro.scan.ttydev is set when the constructor
        // returns.
        path = out.readLine();
        ShadowSystemProperties.override("ro.scan.ttydev", path);
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    settings.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so a reader blocked in readLine does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
        feed = process.getOutputStream();
    }

    /** Shows the engine these barcodes, one decode each. */
    public void feed(String... barcodes) throws IOException {
        for (String barcode : barcodes) {
            feed.write((barcode + "\n").getBytes(StandardCharsets.US_ASCII));
        }
        feed.flush();
    }

    /** Waits for the engine to report that it took the setting NAME=VALUE. */
    public boolean took(String setting) throws InterruptedException {
        // Discards lines that do not match, and gives up once no line arrives within two seconds.
        for (String line; (line = settings.poll(2, TimeUnit.SECONDS)) != null; ) {
            if (line.equals("set " + setting)) {
                return true;
            }
        }
        return false;
    }

    public static String nextBarcode(ScanDevice scan) {
        // Polls readBarcode in a busy loop for up to three seconds, returning null if nothing
        // arrives by then.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            String barcode = scan.readBarcode();
            if (barcode != null) {
                return barcode;
            }
        }
        return null;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
