package kd.bos.form.operate.webapi;

/** Host stand-in: the base of an operation run through the web API (the save of an import). */
public abstract class AbstractOperateWebApi {
}
