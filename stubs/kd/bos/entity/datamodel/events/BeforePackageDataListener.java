package kd.bos.entity.datamodel.events;

/** Host stand-in: hears a list's page of rows before it is shown. */
public interface BeforePackageDataListener {
    void beforePackageData(BeforePackageDataEvent e);
}
