package kd.bos.bill;

/** Host stand-in: marks a plug-in of a bill form. */
public interface IBillPlugin {
}
