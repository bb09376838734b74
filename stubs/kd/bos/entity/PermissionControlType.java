package kd.bos.entity;

import java.util.List;

/** Host stand-in: the apps an entity is published to, for its permission control. */
public class PermissionControlType {
    private final List<String> publishApps;

    public PermissionControlType(List<String> publishApps) {
        this.publishApps = publishApps;
    }

    public List<String> getPublishApps() {
        return publishApps;
    }
}
