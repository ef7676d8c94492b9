package com.alnolix.pclservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alnolix.pclutilities.PclUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * What an app does: stores a companion, binds PclService with PACKAGE_NAME and FILE_NAME, and asks
 * for the server status and the add-on version. This build is a test build past its time limit,
 * so the service refuses to start. Run alone: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void bindPclService() throws Exception {
        ShadowLog.stream = System.out;
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PclUtilities util = new PclUtilities(RuntimeEnvironment.getApplication(), pkg, Terminal.FILE);
        util.activateIpTerminal(util.new IpTerminal("T1", "00:11:22:33:44:55", "127.0.0.1", 0));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PclService.class)
                .putExtra("PACKAGE_NAME", pkg).putExtra("FILE_NAME", Terminal.FILE);
        ServiceController<PclService> controller = Robolectric.buildService(PclService.class, intent).create();
        PclService service = ((PclService.LocalBinder) controller.get().onBind(intent)).getService();

        byte[] status = new byte[1];
        boolean running = service.serverStatus(status);
        System.out.println("serverStatus: " + running + ", addon version: " + service.getAddonVersion());
        ShadowLog.stream = null;

        assertFalse(running);
        assertEquals("1.17.00", service.getAddonVersion());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        controller.destroy();
    }
}
