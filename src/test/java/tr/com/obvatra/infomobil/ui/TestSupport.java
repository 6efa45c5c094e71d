/*
 * Shared helpers for the Robolectric tests. They start the StubServer, pump the main looper until
 * a condition holds, sign in through ServiceSession and fetch vehicle 101 from the service. They
 * also grant location and storage permissions, read started intents and get the map from a map
 * fragment. Service requests answer from background threads, so every helper that waits goes
 * through waitFor, which alternates idling the looper with short sleeps.
 */
package tr.com.obvatra.infomobil.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import tr.com.obvatra.infomobil.R;
import tr.com.obvatra.infomobil.domain.Vehicle;
import tr.com.obvatra.infomobil.service.core.IWebServiceListener;
import tr.com.obvatra.infomobil.service.core.IServiceSessionListener;
import tr.com.obvatra.infomobil.service.core.ServiceError;
import tr.com.obvatra.infomobil.service.core.ServiceSession;
import tr.com.obvatra.infomobil.service.request.WSGetVehicle;

/** Shared steps of the app tests: the stand-in server, waiting for answers, signing in. */
final class TestSupport {

    /**
     * Every test that talks to the service calls this first, directly or through signIn. The user
     * and the vehicle ids 101 and 102 come from this data file.
     */
    static void startServer() {
        StubServer.start(8089, "stubs/server/data.txt");
    }

    /** Runs the main looper until the condition holds (requests answer on real threads). */
    static void waitFor(BooleanSupplier condition) {
        // Runs at most 500 rounds of one looper idle plus a 10 ms sleep, about five seconds plus
        // the looper work. The condition is checked before each round, so a condition that is
        // already true returns at once.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A timeout becomes a failed assertion instead of a silent return.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Holds the requests started from now on (AsyncTasks run one after another) until the returned
     * step runs; that step then waits until they have answered on the main looper.
     */
    static Runnable holdRequests() {
        // The first task queued on the serial executor blocks on this latch, so every AsyncTask
        // started after this call queues behind it.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return () -> {
            // Releasing the latch lets the held requests run. The second latch is queued behind
            // them, so once it counts down they have finished their background work, and the
            // looper idle then delivers their answers. The test fails if this takes more than 10
            // seconds.
            hold.countDown();
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                assertTrue(done.await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        };
    }

    static void signIn(String user, String password, boolean rememberMe) {
        startServer();
        // A one-element array, so the anonymous listener can set the flag that waitFor polls.
        final boolean[] created = {false};
        ServiceSession.getInstance().setServiceSessionListener(new IServiceSessionListener() {
            @Override
            public void onSessionCreated() {
                created[0] = true;
            }

            @Override
            public void onSessionError(ServiceError serviceError) {
                // Any session error fails the calling test at once with the error text.
                throw new AssertionError(serviceError.toString());
            }
        });
        // Passes null as the fourth argument and "en" for the language. A rememberMe of true is
        // what lets the splash test find a remembered sign-in.
        ServiceSession.getInstance().initializeSession(RuntimeEnvironment.getApplication(), user, password, null, "en", rememberMe);
        waitFor(() -> created[0]);
        // Clears the listener, so sessions the activities create later do not call back into this
        // test listener.
        ServiceSession.getInstance().setServiceSessionListener(null);
    }

    /** Vehicle 101 of the data file as the service answers it. */
    static Vehicle vehicle101() {
        // Runs WSGetVehicle for id 101, builds the Vehicle from its JSON answer, and blocks
        // through waitFor until it arrives.
        final Vehicle[] vehicle = {null};
        new WSGetVehicle(101, new IWebServiceListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                vehicle[0] = new Vehicle(jsonObject);
            }

            @Override
            public void onError(ServiceError serviceError) {
                throw new AssertionError(serviceError.toString());
            }
        }).execute();
        waitFor(() -> vehicle[0] != null);
        return vehicle[0];
    }

    static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants fine and coarse location and external storage writing on the application, so
        // activities built afterwards find them already granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The screen that activity started last, checked to be of the given class. */
    static Intent nextStarted(Activity activity, Class<? extends Activity> expected) {
        // Comparing the full class name pins the exact activity, not a subclass.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The map of the activity's map fragment, once the fragment has handed it out. */
    static GoogleMap map(Activity activity) {
        final GoogleMap[] map = {null};
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapfragment)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }
}
