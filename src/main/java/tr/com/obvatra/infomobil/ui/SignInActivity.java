/*
 * A sign-in screen. The login listener reads the typed user name and password and shows a dialog
 * if either is empty. Otherwise it passes them, with the current locale language and the
 * remember-me flag, to the shared ServiceSession singleton. A one-shot listener, registered just
 * before initializeSession, either opens ListVehiclesActivity and closes this screen or reports
 * the failure. onCreate clears the DataCache and wires the views through findViews. When the
 * multiLangSupport string is "YES", it also fills a language spinner whose selection can change
 * the locale and recreate the activity.
 */
package tr.com.obvatra.infomobil.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.splunk.mint.Mint;

import tr.com.obvatra.infomobil.R;
import tr.com.obvatra.infomobil.core.BaseActivity;
import tr.com.obvatra.infomobil.core.DataCache;
import tr.com.obvatra.infomobil.core.LocalizationManager;
import tr.com.obvatra.infomobil.service.core.IServiceSessionListener;
import tr.com.obvatra.infomobil.service.core.ServiceError;
import tr.com.obvatra.infomobil.service.core.ServiceSession;

public class SignInActivity extends BaseActivity {

    private ProgressBar pbShowVehicles;

    private Spinner languageSpinner;

    EditText etUserName;
    EditText etUserPassword;
    CheckBox cbLoginRememberMeTick;
    private Button btnLogIn;

    TextView tvLanguage;

    /**
     * Entries of R.array.language_arrays shown by the spinner; the selected position is passed
     * unchanged to LocalizationManager.setLocale as the language index, and getPreferredLanguage
     * supplies the starting position.
     */
    private String[] languages;

    /**
     * Request code handed to the Play Services error dialog so that its result is reported back to
     * this activity under that code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Attached to btnLogIn in findViews. Username and password are final locals so the anonymous
     * session listener can capture them, and username later becomes the Mint user identifier once
     * the session exists.
     */
    View.OnClickListener onLoginButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String username = etUserName.getText().toString();
            final String password = etUserPassword.getText().toString();
            // Taken from the application context's configuration at tap time, so it reflects
            // whichever locale is active then, not the spinner entry as such.
            String language = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
            boolean isRememberMeSelected = cbLoginRememberMeTick.isChecked();

            // Both values are compared as typed, without trimming, so only a completely empty
            // field triggers this dialog.
            if (username.equals("") || password.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this, R.style.CustomDialogTheme);
                builder.setMessage(R.string.enterUserPass);
                builder.setPositiveButton(R.string.ok, null);
                builder.setInverseBackgroundForced(false);
                builder.setCancelable(true);
                builder.create().show();
            } else {
                pbShowVehicles.setVisibility(View.VISIBLE);
                final ServiceSession serviceSession = ServiceSession.getInstance();
                // The listener is set before initializeSession so that a result from that call
                // reaches it, and each callback clears it first so the singleton stops holding
                // this screen once a result has arrived.
                serviceSession.setServiceSessionListener(new IServiceSessionListener() {
                    @Override
                    public void onSessionCreated() {
                        serviceSession.setServiceSessionListener(null);
                        Mint.leaveBreadcrumb("Session created via SignIn");
                        Mint.setUserIdentifier(username);
                        pbShowVehicles.setVisibility(View.INVISIBLE);
                        // Starting the vehicle list and then finishing this activity removes
                        // sign-in from the back stack, so Back from the list does not return here.
                        Intent intent = new Intent(SignInActivity.this, ListVehiclesActivity.class);
                        startActivity(intent);
                        SignInActivity.this.finish();
                    }

                    @Override
                    public void onSessionError(ServiceError serviceError) {
                        serviceSession.setServiceSessionListener(null);
                        // The progress bar is hidden on every error. Only error code 1 gets the
                        // specific credentials dialog; any other code goes to the inherited
                        // handleError.
                        Mint.leaveBreadcrumb("Session failed via SignIn error: " + serviceError.toString());
                        pbShowVehicles.setVisibility(View.INVISIBLE);
                        // error code 1: invalid user name or password
                        if (serviceError.getErrorCode() == 1) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this, R.style.CustomDialogTheme);
                            builder.setMessage(R.string.invalidUserPass);
                            builder.setPositiveButton(R.string.ok, null);
                            builder.setInverseBackgroundForced(false);
                            builder.setCancelable(true);
                            builder.create().show();
                        }
                        else
                            handleError(serviceError);
                    }
                });
                // The application context is passed, which outlives this activity, together with
                // the language and remember-me values read above.
                serviceSession.initializeSession(SignInActivity.this.getApplicationContext(), username, password, null, language, isRememberMeSelected);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        // Runs on every creation of this screen, including the recreate after a language change,
        // so no cached data survives back to sign-in.
        DataCache.getInstance().clearAll();

        // Must come before the spinner and tvLanguage are used below, because findViews is what
        // assigns them.
        findViews();

        languages = getResources().getStringArray(R.array.language_arrays);

        // The overrides only delegate to ArrayAdapter. Both the closed spinner and its drop-down
        // rows are therefore inflated from R.layout.spinner_layout, since no separate drop-down
        // resource is set.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_layout, languages) {

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }

        };

        languageSpinner.setAdapter(adapter);

        String multiLangSupport = getString(R.string.multiLangSupport);

        // This is an exact, case-sensitive comparison with "YES". Any other value hides both the
        // spinner and its label, and no language listener is attached.
        if (multiLangSupport.equals("YES")) {
            languageSpinner.setSelection(LocalizationManager.getPreferredLanguage(getApplicationContext()));

            if (languageSpinner != null) {
                languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The spinner can report its initial selection once laid out, so this may
                        // run with the preferred index. recreate happens only when setLocale
                        // returns true.
                        boolean languageChanged = LocalizationManager.setLocale(getBaseContext(), position);

                        if (languageChanged == true) {
                            Mint.leaveBreadcrumb("Recreate activity");
                            // recreate runs onCreate again, so the layout, adapter, DataCache
                            // clearing and view setup all repeat under the new configuration.
                            SignInActivity.this.recreate();
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        Log.d("", "");
                    }
                });
            }
        } else {
            languageSpinner.setVisibility(View.GONE);
            tvLanguage.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up every view and sets its starting state: neither text field focused, the password
     * field masked, remember-me unchecked, the progress bar hidden and the login listener
     * attached.
     */
    private void findViews() {
        etUserName = (EditText) findViewById(R.id.etUserName);
        etUserName.clearFocus();

        etUserPassword = (EditText) findViewById(R.id.etUserPassword);
        etUserPassword.clearFocus();
        // The input type marks the field as a password for the keyboard, while the transformation
        // method masks the characters actually drawn.
        etUserPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etUserPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

        cbLoginRememberMeTick = (CheckBox) findViewById(R.id.cbLoginRememberMeTick);
        cbLoginRememberMeTick.setChecked(false);

        languageSpinner = (Spinner) findViewById(R.id.languageSpinner);

        btnLogIn = (Button) findViewById(R.id.btnLogIn);
        btnLogIn.setClickable(true);

        btnLogIn.setOnClickListener(onLoginButtonClicked);

        pbShowVehicles = (ProgressBar) findViewById(R.id.pbShowVehicles);
        pbShowVehicles.setVisibility(View.INVISIBLE);

        tvLanguage = (TextView) findViewById(R.id.tvLanguage);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't and the error is recoverable, display the error dialog
     * provided by Google Play Services.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            // A recoverable error still returns false, because the dialog only offers the user a
            // way to fix it.
            return false;
        }
        return true;
    }
}
