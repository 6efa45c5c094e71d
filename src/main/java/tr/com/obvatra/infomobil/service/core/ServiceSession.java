/*
 * Keeps the login state for the whole process: initializeSession runs WSLogin, stores the returned
 * session id, then saves or clears the remembered credentials before telling the registered
 * listener. The second initializeSession overload replays a remembered login. WebServiceRequest
 * reads both the session id and the stored application context, so a login must have run before
 * any other request.
 */
package tr.com.obvatra.infomobil.service.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import tr.com.obvatra.infomobil.service.request.WSLogin;

/**
 * Holds the session id of the logged-in user and, with "remember me", the login data in the
 * preferences. One listener at a time gets the login results.
 */
public class ServiceSession {

    private static final ServiceSession instance = new ServiceSession();
    private static final String PREFERENCES = "session";
    private static final String KEY_USER = "user";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_LANGUAGE = "language";

    /**
     * Only the latest registered listener is called; with none, results are dropped.
     */
    private IServiceSessionListener listener;
    private Context context;
    /**
     * volatile because it is written in callbacks on the main thread and read in doInBackground on
     * a background thread.
     */
    private volatile String sessionId;

    public static ServiceSession getInstance() {
        return instance;
    }

    public void setServiceSessionListener(IServiceSessionListener listener) {
        this.listener = listener;
    }

    /**
     * The application context of the last login; requests read the service address from it.
     */
    public Context getContext() {
        return context;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void initializeSession(Context context, final String user, final String password, String unused, final String language, final boolean rememberMe) {
        // The application context, so the singleton holds on to no activity.
        this.context = context.getApplicationContext();
        // Cleared first, so the login request itself carries no old sessionId parameter.
        sessionId = null;
        new WSLogin(user, password, language, new IWebServiceListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // null when the answer lacks sessionId, and later requests then go out without
                // one.
                sessionId = jsonObject.optString("sessionId", null);
                SharedPreferences.Editor editor = preferences().edit();
                if (rememberMe) {
                    editor.putString(KEY_USER, user).putString(KEY_PASSWORD, password).putString(KEY_LANGUAGE, language);
                } else {
                    // Without rememberMe, any earlier remembered login is removed.
                    editor.clear();
                }
                editor.apply();
                if (listener != null) {
                    listener.onSessionCreated();
                }
            }

            @Override
            public void onError(ServiceError serviceError) {
                if (listener != null) {
                    listener.onSessionError(serviceError);
                }
            }
        }).execute();
    }

    /**
     * Logs in again with the remembered user, or reports an error when none is stored.
     */
    public void initializeSession(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences preferences = preferences();
        String user = preferences.getString(KEY_USER, null);
        String password = preferences.getString(KEY_PASSWORD, null);
        if (user == null || password == null) {
            if (listener != null) {
                listener.onSessionError(new ServiceError(0, "No stored login"));
            }
            return;
        }
        // Passes rememberMe as true so the stored values are written back; a remembered login
        // without a language logs in with "tr".
        initializeSession(context, user, password, null, preferences.getString(KEY_LANGUAGE, "tr"), true);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
