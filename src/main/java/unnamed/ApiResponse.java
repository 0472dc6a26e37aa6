package unnamed;

/**
 * One reply of the API: the HTTP status and the parsed JSON body (null when it is not JSON).
 */
public final class ApiResponse {

    public final int statusCode;
    public final Object body;

    public ApiResponse(int statusCode, Object body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * The billing worker reads the status as code.
     */
    public int getCode() {
        return statusCode;
    }
}
