package kd.bos.entity.datamodel.events;

/** Host stand-in: hears each cell of a list before it is shown. */
public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
