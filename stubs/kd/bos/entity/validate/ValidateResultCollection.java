package kd.bos.entity.validate;

import java.util.HashSet;

/** Host stand-in: what the validators of an operation refused: the ids of the refused rows. */
public class ValidateResultCollection {
    private final HashSet<Object> errorPkIds = new HashSet<>();

    public HashSet<Object> getErrorPkIds() {
        return errorPkIds;
    }

    /** Whether the validators refused no row. */
    public boolean isSuccess() {
        return errorPkIds.isEmpty();
    }
}
