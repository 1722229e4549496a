// Stand-in for Fast Android Networking (not served by any registry): a failed request.
package com.androidnetworking.error;

public class ANError extends Exception {
    private final String errorBody;
    private final String errorDetail;

    /** errorDetail: "responseFromServerError" (HTTP >= 400), "connectionError" or "parseError". */
    public ANError(String errorDetail, String errorBody, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
        this.errorBody = errorBody;
    }

    /** The response body of an HTTP error, else null. */
    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
