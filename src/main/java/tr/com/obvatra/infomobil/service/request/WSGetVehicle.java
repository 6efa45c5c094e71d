/*
 * Requests the "vehicle" path for one id; WebServiceRequest adds the session id when the task
 * runs.
 */
package tr.com.obvatra.infomobil.service.request;

import tr.com.obvatra.infomobil.service.core.IWebServiceListener;
import tr.com.obvatra.infomobil.service.core.WebServiceRequest;

/**
 * Answers the vehicle's JSON object with its current position.
 */
public class WSGetVehicle extends WebServiceRequest {

    public WSGetVehicle(int vehicleId, IWebServiceListener listener) {
        super("vehicle", listener);
        addParam("vehicleId", vehicleId);
    }
}
