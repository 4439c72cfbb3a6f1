/*
 * Checks the beacon engine's lifecycle against a real ELNOTECService bound through Robolectric's
 * shadow application. The test first shows that a context which is not the Application is
 * rejected. It then registers the service's binder, starts the engine with a listener that records
 * its events, and checks that the alias, metadata, scan-listener and stop calls each change the
 * service's state. Order matters: the binder must be registered before the start, and the main
 * looper must idle before the started event appears.
 */
package com.elnotec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.system.exceptions.IncorrectContextException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Beacon engine: start binds the service; stop, alias and metadata calls reach it; a non-Application context throws. */
@RunWith(RobolectricTestRunner.class)
public class ELNOTECEngineTest {

    @Test
    public void startsBindsAndStopsItsService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // A ContextWrapper around the Application is still not an Application, so the engine
            // must throw before it starts anything.
            ELNOTECEngine.startEngineWithOptions(new ContextWrapper(app), "app-1", new HashMap<String, Object>(), null);
            fail("started without an Application context");
        } catch (IncorrectContextException expected) {
        }

        ELNOTECService service = Robolectric.setupService(ELNOTECService.class);
        // Robolectric hands this binder to any bindService call for the service component, so the
        // engine talks to this exact service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ELNOTECService.class), service.onBind(null));
        // With this set to false, unbinding does not fire onServiceDisconnected, so that callback
        // cannot produce the "stopped" event checked later.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device

        final List<String> events = new ArrayList<>();
        HashMap<String, Object> options = new HashMap<>();
        // The options map is passed on as a serializable extra and must compare equal on arrival.
        options.put(ROXConsts.ENGINE_OPTIONS_MUTE_LOGGING, true);
        ELNOTECEngine.startEngineWithOptions(app, "app-1", options, new ELNOTECEngineListener() {
            @Override
            public void onELNOTECEngineStarted() {
                events.add("started");
            }

            @Override
            public void onELNOTECEngineStopped() {
                events.add("stopped");
            }
        });
        // Starting also issues startService. The intent carries the application id and the options
        // under these extra keys.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ELNOTECService.class.getName(), started.getComponent().getClassName());
        assertEquals("app-1", started.getStringExtra("application_id_extra"));
        assertEquals(options, started.getSerializableExtra("options_extra"));
        // The started callback is posted to the main looper, so the list stays empty until the
        // looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("started"), events);
        assertTrue(ELNOTECEngine.isELNOTECEngineRunning());

        ELNOTECEngine.setAlias("reader-7", null);
        assertEquals("reader-7", ELNOTECEngine.getAlias());
        ELNOTECEngine.addVisitMetadata("section", "sport");
        ELNOTECEngine.addRegistrationMetadata("plan", "free");
        // Both kinds of metadata land in static maps on the service class.
        assertEquals("sport", ELNOTECService.visitMetadata.get("section"));
        assertEquals("free", ELNOTECService.registrationMetadata.get("plan"));

        // A scan listener gives the service a scanner; taking it away releases that scanner.
        ELNOTECEngine.setIBeaconScanListener(new IBeaconScanListener() { });
        // Keeps the scanner so the test can check, after removal, that its listener was cleared as
        // well as the service's reference to it.
        BeaconScanner scanner = service.beaconScanner;
        assertNotNull(scanner.listener);
        ELNOTECEngine.setIBeaconScanListener(null);
        assertNull(service.beaconScanner);
        assertNull(scanner.listener);

        ELNOTECEngine.stop();
        assertEquals(Arrays.asList("started", "stopped"), events);
        assertFalse(ELNOTECEngine.isELNOTECEngineRunning());
        // Stopping unbinds the one connection that the start made.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
