package kd.bos.dataentity.metadata;

/** Host stand-in: a property of an entity type. */
public interface IDataEntityProperty {
    String getName();
}
