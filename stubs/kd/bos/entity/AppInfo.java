package kd.bos.entity;

/** Host stand-in: an app; here its id is its number. */
public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return id;
    }
}
