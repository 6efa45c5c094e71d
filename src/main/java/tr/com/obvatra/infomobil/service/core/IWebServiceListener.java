/*
 * Receives one request's result: the parsed JSON answer or a ServiceError.
 */
package tr.com.obvatra.infomobil.service.core;

import org.json.JSONObject;

public interface IWebServiceListener {
    void onSuccess(JSONObject jsonObject);

    void onError(ServiceError serviceError);
}
