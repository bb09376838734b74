package kd.bos.dataentity.metadata;

/** Host stand-in: a property of an entity type. */
public interface IDataEntityProperty {
    String getName();

    /** The field's caption; the stand-in's properties without one show their name. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }
}
