package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in: the outcome of an operation and the ids it touched. */
public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final kd.bos.entity.validate.ValidateResultCollection validateResult = new kd.bos.entity.validate.ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
