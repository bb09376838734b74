package kd.bos.dataentity.trace;

/** Host stand-in: starts traced spans of work (see EntityTraceSpan). */
public class EntityTracer {
    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan(type + " " + name);
    }
}
