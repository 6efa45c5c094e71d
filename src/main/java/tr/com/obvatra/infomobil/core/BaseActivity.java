/*
 * Gives every screen the same start: onCreate applies the stored language and builds a Google API
 * client, onStart connects that client only when a subclass has set shouldUpdateLocation, and
 * onStop always disconnects it. Subclasses call setContentView, then initializeActionBar, which
 * wires the back arrow to the overridable onBarBackButtonClick hook. handleError shows a service
 * error in a dialog with a single OK button.
 */
package tr.com.obvatra.infomobil.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;

import tr.com.obvatra.infomobil.R;
import tr.com.obvatra.infomobil.service.core.ServiceError;

/**
 * Base of every screen: applies the stored language, owns the Google API client and the shared
 * action bar views.
 */
public class BaseActivity extends Activity {

    protected ImageView ivActionBarBack;
    protected TextView tvActionBarTitle;
    protected Button btnLicenceNumbers;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Set by subclasses in onCreate to connect the client in onStart.
     */
    protected boolean shouldUpdateLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before the subclass inflates its layout, so the texts are in the stored language.
        LocalizationManager.setLocale(this, LocalizationManager.getPreferredLanguage(this));
        // Built with no APIs or callbacks added; subclasses reach the client through this
        // protected field.
        mGoogleApiClient = new GoogleApiClient.Builder(this).build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is read here, so a subclass must set it in its onCreate; setting it later only
        // takes effect from the next start.
        if (shouldUpdateLocation) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        // Disconnected before super.onStop, whether or not the flag caused a connect.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Must run after setContentView with a layout that includes action_bar.
     */
    protected void initializeActionBar() {
        ivActionBarBack = (ImageView) findViewById(R.id.ivActionBarBack);
        tvActionBarTitle = (TextView) findViewById(R.id.tvActionBarTitle);
        btnLicenceNumbers = (Button) findViewById(R.id.btnLicenceNumbers);
        ivActionBarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBarBackButtonClick();
            }
        });
    }

    /**
     * Does nothing by default, so the back arrow is inert unless a subclass overrides this, as
     * VehicleDetailsActivity does with finish().
     */
    protected void onBarBackButtonClick() {
    }

    protected void handleError(ServiceError serviceError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        // The text is BaseError.toString, so code 2 with message "No session" shows as "Error 2:
        // No session"; the OK button has no listener and only dismisses.
        builder.setMessage(serviceError.toString());
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }
}
