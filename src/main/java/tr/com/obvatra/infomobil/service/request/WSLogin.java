/*
 * Sends user, password and language to the "login" path; no sessionId goes with it, as
 * ServiceSession clears that before starting.
 */
package tr.com.obvatra.infomobil.service.request;

import tr.com.obvatra.infomobil.service.core.IWebServiceListener;
import tr.com.obvatra.infomobil.service.core.WebServiceRequest;

/**
 * Answers {"sessionId":..,"userName":..}.
 */
public class WSLogin extends WebServiceRequest {

    public WSLogin(String user, String password, String language, IWebServiceListener listener) {
        super("login", listener);
        addParam("user", user);
        addParam("password", password);
        addParam("language", language);
    }
}
