/*
 * Requests the "vehicles" path with no parameters of its own, only the session id added at run
 * time.
 */
package tr.com.obvatra.infomobil.service.request;

import tr.com.obvatra.infomobil.service.core.IWebServiceListener;
import tr.com.obvatra.infomobil.service.core.WebServiceRequest;

/**
 * Answers {"vehicles":[...]} with the session user's vehicles.
 */
public class WSGetVehicles extends WebServiceRequest {

    public WSGetVehicles(IWebServiceListener listener) {
        super("vehicles", listener);
    }
}
