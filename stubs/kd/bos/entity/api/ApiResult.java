package kd.bos.entity.api;

/** Host stand-in: the result of a call: whether it succeeded and its data. */
public class ApiResult {
    private boolean success = true;
    private Object data;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
