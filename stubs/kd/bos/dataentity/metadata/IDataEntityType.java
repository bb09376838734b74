package kd.bos.dataentity.metadata;

/** Host stand-in: an entity type, by its name (the entity id). */
public interface IDataEntityType {
    String getName();
}
