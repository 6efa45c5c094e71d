/*
 * A start-up screen that shows a progress bar, waits 2000 ms and then asks the ServiceSession
 * singleton to start a session with only the application context and no typed credentials. A
 * successful session opens ListVehiclesActivity. Any session error opens SignInActivity instead.
 * In both cases the splash is finished, so Back never returns to it.
 */
package tr.com.obvatra.infomobil.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import com.splunk.mint.Mint;

import tr.com.obvatra.infomobil.R;
import tr.com.obvatra.infomobil.core.BaseActivity;
import tr.com.obvatra.infomobil.service.core.IServiceSessionListener;
import tr.com.obvatra.infomobil.service.core.ServiceError;
import tr.com.obvatra.infomobil.service.core.ServiceSession;

public class SplashActivity extends BaseActivity {

    private ProgressBar splashProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        splashProgressBar = (ProgressBar) findViewById(R.id.splashProgressBar);
        splashProgressBar.setVisibility(View.VISIBLE);

        // The Handler is created on the main thread in onCreate, so checkSession also runs there,
        // 2000 ms after the layout is set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkSession();
            }
        }, 2000);
    }

    private void checkSession() {
        final ServiceSession serviceSession = ServiceSession.getInstance();
        // Registered before initializeSession and cleared first inside each callback, so exactly
        // one of the two navigations happens per attempt.
        serviceSession.setServiceSessionListener(new IServiceSessionListener() {
            @Override
            public void onSessionCreated() {
                serviceSession.setServiceSessionListener(null);
                Mint.leaveBreadcrumb("Session created from preferences");
                Intent intent = new Intent(SplashActivity.this, ListVehiclesActivity.class);
                startActivity(intent);
                SplashActivity.this.finish();
            }

            @Override
            public void onSessionError(ServiceError serviceError) {
                serviceSession.setServiceSessionListener(null);
                Mint.leaveBreadcrumb("Session failed from preferences error: " + serviceError.toString());
                Intent intent = new Intent(SplashActivity.this, SignInActivity.class);
                startActivity(intent);
                SplashActivity.this.finish();
            }
        });
        serviceSession.initializeSession(getApplicationContext());

    }
}
