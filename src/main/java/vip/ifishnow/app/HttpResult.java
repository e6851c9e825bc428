/*
 * Immutable holder for one HTTP call's status code, response body, error message and optional
 * location, each set once in a constructor and read through getters.
 */
package vip.ifishnow.app;

/** Result of one HTTP call. */
public final class HttpResult {
    private final int statusCode;
    private final String body;
    private final String errorMessage;
    /**
     * Null when the three-argument constructor is used.
     */
    private final String location;

    public HttpResult(int statusCode, String body, String errorMessage, String location) {
        this.statusCode = statusCode;
        this.body = body;
        this.errorMessage = errorMessage;
        this.location = location;
    }

    public final String getLocation() {
        return location;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    public final String getBody() {
        return body;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    /** Result without a location. */
    public HttpResult(int statusCode, String body, String errorMessage) {
        this(statusCode, body, errorMessage, null);
    }
}
