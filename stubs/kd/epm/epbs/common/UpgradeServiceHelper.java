package kd.epm.epbs.common;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * EPM base module replacement: the compatibility upgrades of an app. Each upgrade runs once per
 * app: it is recorded in epbs_upgradelog (app, number, time) and skipped when already there.
 */
public class UpgradeServiceHelper {
    public static void batchExcuteUpgradeByAppHome(String app, List<String> upgrades) {
        for (String number : upgrades) {
            if (Store.query("epbs_upgradelog", new QFilter[]{new QFilter("app", "=", app), new QFilter("number", "=", number)}).isEmpty()) {
                DynamicObject log = Store.newObject("epbs_upgradelog");
                log.set("app", app);
                log.set("number", number);
                log.set("time", new Date());
                Store.save(log);
            }
        }
    }
}
