/*
 * Runs one GET request per instance: subclass constructors add encoded query parameters,
 * doInBackground appends the session id, builds the URL from the service address in the login
 * context's resources, reads the whole body and parses it as JSON, and onPostExecute hands the
 * outcome to the listener. Every failure becomes a ServiceError value instead of an exception, so
 * the listener gets exactly one callback.
 */
package tr.com.obvatra.infomobil.service.core;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import tr.com.obvatra.infomobil.R;

/**
 * A GET request to R.string.serviceUrl + path with the added parameters and the session id. The
 * JSON answer, or a ServiceError, reaches the listener on the main thread.
 */
public abstract class WebServiceRequest extends AsyncTask<Void, Void, Object> {

    private final String path;
    private final IWebServiceListener listener;
    private final StringBuilder query = new StringBuilder();

    protected WebServiceRequest(String path, IWebServiceListener listener) {
        this.path = path;
        this.listener = listener;
    }

    protected void addParam(String name, Object value) {
        try {
            // The first parameter gets no separator; values are URL encoded as UTF-8, so user "a
            // b" becomes user=a+b.
            query.append(query.length() == 0 ? "" : "&").append(name).append('=')
                    .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not reached.
            throw new AssertionError(e);
        }
    }

    @Override
    protected Object doInBackground(Void... params) {
        ServiceSession session = ServiceSession.getInstance();
        // Added at execution time, so the session id current when the task runs is the one sent.
        if (session.getSessionId() != null) {
            addParam("sessionId", session.getSessionId());
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(session.getContext().getString(R.string.serviceUrl) + path + "?" + query);
            connection = (HttpURLConnection) url.openConnection();
            // Timeouts surface as IOException and so become error -1.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line).append('\n');
                }
            }
            JSONObject jsonObject = new JSONObject(body.toString());
            // Any answer with an errorCode key counts as a server error, whatever else it holds.
            if (jsonObject.has("errorCode")) {
                return new ServiceError(jsonObject.optInt("errorCode"), jsonObject.optString("errorMessage"));
            }
            return jsonObject;
        } catch (IOException e) {
            return new ServiceError(-1, "Connection error: " + e.getMessage());
        } catch (JSONException e) {
            return new ServiceError(-1, "Invalid answer: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ServiceError) {
            listener.onError((ServiceError) result);
        } else {
            listener.onSuccess((JSONObject) result);
        }
    }
}
