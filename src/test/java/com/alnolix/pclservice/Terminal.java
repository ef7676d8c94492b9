package com.alnolix.pclservice;

import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.SslObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Starts PclService as the program does once past the test-version check (PROJECT.md), stops it,
 * and reads what the native stand-in's terminal printed.
 */
public final class Terminal {
    public static final String FILE = "companion.txt";
    private static final File OUTPUT = new File(System.getenv("PCL_TERMINAL_OUTPUT"));

    public static ServiceController<PclService> create() {
        return Robolectric.buildService(PclService.class).create();
    }

    /** Stores an IP terminal as the companion and runs the start that follows the check. */
    public static PclService start(ServiceController<PclService> controller) {
        PclService service = controller.get();
        PclUtilities util = new PclUtilities(service, service.getPackageName(), FILE);
        util.activateIpTerminal(util.new IpTerminal("T1", "00:11:22:33:44:55", "127.0.0.1", 0));
        return run(service, null);
    }

    /** Keeps the extras as start() does, then runs the start that follows the check for the stored companion. */
    public static PclService run(PclService service, SslObject ssl) {
        ReflectionHelpers.setField(service, "mPackageName", service.getPackageName());
        ReflectionHelpers.setField(service, "mFileName", FILE);
        ReflectionHelpers.setField(service, "sslObj", ssl);
        service.new WaitThread(service, new PclUtilities(service, service.getPackageName(), FILE)).run();
        return service;
    }

    /** Destroys the service as after a start, so that the next test begins stopped. */
    public static void stop(ServiceController<PclService> controller) throws Exception {
        Field started = PclService.class.getDeclaredField("mServiceStarted");
        started.setAccessible(true);
        started.setBoolean(null, true);
        controller.destroy();
    }

    public static long mark() {
        return OUTPUT.length();
    }

    /** What the terminal printed since mark, decoded with charset. */
    public static String printedSince(long mark, Charset charset) throws Exception {
        byte[] all = Files.readAllBytes(OUTPUT.toPath());
        return new String(all, (int) mark, all.length - (int) mark, charset);
    }
}
