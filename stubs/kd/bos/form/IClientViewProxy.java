package kd.bos.form;

/** Host stand-in: actions sent to the browser, such as a download; the view records them. */
public interface IClientViewProxy {
    void addAction(String action, Object param);
}
