/*
 * Walks the app's first screens in order, printing each screen's visible views to standard output.
 * It starts with the splash screen, then the sign-in screen built from the intent the splash
 * started, then the vehicle list built from the intent sign-in started. Each step waits until the
 * previous activity is finishing, so the intent it started can be taken and used to build the next
 * screen.
 */
package tr.com.obvatra.infomobil.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import tr.com.obvatra.infomobil.R;

/**
 * The README's start command (not part of the test run): starts the app from its launcher under
 * Robolectric, signs in with the data file's user and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        TestSupport.startServer();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        print(splash);
        // Two seconds of looper time let the splash run its delayed step; the intent it starts
        // must be for the sign-in screen used next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitFor(splash::isFinishing);

        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next(splash)).setup().get();
        print(signIn);
        ((EditText) signIn.findViewById(R.id.etUserName)).setText("demo");
        ((EditText) signIn.findViewById(R.id.etUserPassword)).setText("demo123");
        System.out.println("-- signing in as demo");
        signIn.findViewById(R.id.btnLogIn).performClick();
        TestSupport.waitFor(signIn::isFinishing);

        ListVehiclesActivity list = Robolectric.buildActivity(ListVehiclesActivity.class, next(signIn)).setup().get();
        // The list is printed only once its adapter is set, because print(View) reads the adapter
        // of every shown ListView.
        TestSupport.waitFor(() -> ((ListView) list.findViewById(R.id.lvVehicles)).getAdapter() != null);
        print(list);
    }

    /**
     * Takes the intent the activity started and removes it from the queue, so it is read once per
     * screen.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void print(Activity activity) {
        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks shown views depth first and skips hidden views together with their children.
     * TextViews, EditTexts and Buttons print their text, ListViews print each adapter item, other
     * ViewGroups recurse, and any other view prints only its class name.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in parentheses; for example, an empty user name field
            // shows its hint as "(hint)".
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("   " + view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("   item: " + list.getAdapter().getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else {
            System.out.println("   " + view.getClass().getSimpleName());
        }
    }
}
