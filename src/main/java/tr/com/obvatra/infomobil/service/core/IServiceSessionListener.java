/*
 * Receives the outcome of a ServiceSession login: success or its error.
 */
package tr.com.obvatra.infomobil.service.core;

public interface IServiceSessionListener {
    void onSessionCreated();

    void onSessionError(ServiceError serviceError);
}
