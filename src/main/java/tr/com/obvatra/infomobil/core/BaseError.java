/*
 * Immutable pair of an integer code and a message; toString renders it as "Error <code>:
 * <message>", for example "Error -1: Connection error: timeout".
 */
package tr.com.obvatra.infomobil.core;

/**
 * An error code with its message.
 */
public class BaseError {

    private final int errorCode;
    private final String errorMessage;

    public BaseError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "Error " + errorCode + ": " + errorMessage;
    }
}
