package kd.bos.openapi.common.result;

/**
 * Stand-in for the Kingdee OpenAPI result of a custom API: status, error code, message and data.
 */
public class CustomApiResult<T> {

    private boolean status = true;
    private String errorCode = "0";
    private String message = "";
    private T data;

    public static <T> CustomApiResult<T> fail(String errorCode, String message) {
        CustomApiResult<T> result = new CustomApiResult<>();
        result.status = false;
        result.errorCode = errorCode;
        result.message = message;
        return result;
    }

    public boolean isStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
