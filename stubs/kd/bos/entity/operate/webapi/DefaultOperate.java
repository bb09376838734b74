package kd.bos.entity.operate.webapi;

import kd.bos.form.operate.webapi.AbstractOperateWebApi;

/** Host stand-in: the platform's default operation through the web API. */
public class DefaultOperate extends AbstractOperateWebApi {
}
