package kd.bos.bill;

/** Host stand-in: whether a bill form adds, edits or views. */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
