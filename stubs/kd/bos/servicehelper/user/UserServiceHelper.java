package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/** Host stand-in: a user's data (bos_user in the store) as a map; empty for an unknown user. */
public class UserServiceHelper {
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject user = Store.loadSingle("bos_user", userId);
        if (user != null) {
            info.put("id", userId);
            info.put("number", user.getString("number"));
            info.put("name", user.getString("name"));
        }
        return info;
    }
}
