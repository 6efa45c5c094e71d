/*
 * Marks BaseError values that come from the web service layer, so callers such as handleError can
 * require this subtype.
 */
package tr.com.obvatra.infomobil.service.core;

import tr.com.obvatra.infomobil.core.BaseError;

/**
 * A web service error: the server's errorCode (1 wrong user name or password, 2 no session, 3
 * unknown vehicle, 4 bad parameter), -1 for a connection or answer error, 0 for no stored login.
 */
public class ServiceError extends BaseError {

    public ServiceError(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
