/*
 * Turns the answer of WSGetVehicles into Vehicle objects, stores them in DataCache and then
 * notifies its listener; failures from the request or from parsing go to onModelError instead.
 * Both callbacks run on the main thread, because they come from the request's onPostExecute.
 */
package tr.com.obvatra.infomobil.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import tr.com.obvatra.infomobil.core.DataCache;
import tr.com.obvatra.infomobil.core.IModelListener;
import tr.com.obvatra.infomobil.domain.Vehicle;
import tr.com.obvatra.infomobil.service.core.IWebServiceListener;
import tr.com.obvatra.infomobil.service.core.ServiceError;
import tr.com.obvatra.infomobil.service.request.WSGetVehicles;

/**
 * Loads the session user's vehicles into the DataCache.
 */
public class ListVehiclesModel {

    private final IModelListener listener;

    public ListVehiclesModel(IModelListener listener) {
        this.listener = listener;
    }

    public void updateVehicles() {
        new WSGetVehicles(new IWebServiceListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Built in full before the cache is touched, so a parse error leaves the
                // previously cached list in place.
                ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
                try {
                    // A missing "vehicles" key throws here and is reported as error -1; an empty
                    // array gives an empty list and a normal update.
                    JSONArray array = jsonObject.getJSONArray("vehicles");
                    for (int i = 0; i < array.length(); i++) {
                        vehicles.add(new Vehicle(array.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    listener.onModelError(new ServiceError(-1, "Invalid answer: " + e.getMessage()));
                    return;
                }
                DataCache.getInstance().setVehicles(vehicles);
                listener.onModelUpdate();
            }

            @Override
            public void onError(ServiceError serviceError) {
                listener.onModelError(serviceError);
            }
        }).execute();
    }

    /**
     * The cached list, or null before the first answer.
     */
    public ArrayList<Vehicle> getVehicles() {
        return DataCache.getInstance().getVehicles();
    }
}
