package kd.epm.epbs.business.bd.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** EPM base module replacement: the users of user groups (bos_usergroupstaff rows: usergroup, user). */
public class UserDistributeServiceHelper {
    public static DynamicObjectCollection queryAllUsersByGroupIds(List<Long> groupIds) {
        return new DynamicObjectCollection(Store.type("bos_usergroupstaff"), null,
                Store.query("bos_usergroupstaff", new QFilter[]{new QFilter("usergroup", "in", groupIds)}));
    }
}
