package kd.bos.servicehelper.devportal;

import kd.bos.host.Meta;

/** Host stand-in: the app a form belongs to, from its metadata. */
public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNum) {
        Meta meta = Meta.get(formNum);
        return meta == null ? null : meta.getApp();
    }
}
