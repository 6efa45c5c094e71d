/*
 * Starts the splash screen and advances the main looper clock by two seconds so its delayed step
 * runs. It then checks which screen the splash starts next. With no saved sign-in, it opens
 * sign-in and is already finishing. When signIn was called with rememberMe true, it opens the
 * vehicle list.
 */
package tr.com.obvatra.infomobil.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void withoutRememberedLoginOpensSignIn() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.nextStarted(splash, SignInActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void rememberedLoginOpensVehicleList() {
        TestSupport.signIn("demo", "demo123", true);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The remembered path finishes only after more looper work, so the test waits for that
        // instead of asserting at once.
        TestSupport.waitFor(splash::isFinishing);
        TestSupport.nextStarted(splash, ListVehiclesActivity.class);
    }
}
