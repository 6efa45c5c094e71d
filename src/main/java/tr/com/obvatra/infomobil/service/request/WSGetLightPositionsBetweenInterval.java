/*
 * Requests the "positions" path for one vehicle, sending its id together with the start and end
 * texts exactly as given; nothing here checks their format.
 */
package tr.com.obvatra.infomobil.service.request;

import tr.com.obvatra.infomobil.domain.Vehicle;
import tr.com.obvatra.infomobil.service.core.IWebServiceListener;
import tr.com.obvatra.infomobil.service.core.WebServiceRequest;

/**
 * Answers {"dataLightPosition":[...]}, the positions between the two "yyyy-MM-dd HH:mm" dates.
 */
public class WSGetLightPositionsBetweenInterval extends WebServiceRequest {

    public WSGetLightPositionsBetweenInterval(Vehicle vehicle, String startDate, String endDate, IWebServiceListener listener) {
        super("positions", listener);
        // Only the vehicle's id is sent.
        addParam("vehicleId", vehicle.getVehicleId());
        addParam("startDate", startDate);
        addParam("endDate", endDate);
    }
}
