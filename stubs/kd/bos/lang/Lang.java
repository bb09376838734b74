package kd.bos.lang;

import kd.bos.context.RequestContext;

/** Host stand-in: the language of the request (from the context, Chinese by default). */
public class Lang {
    private final String langTag;

    private Lang(String langTag) {
        this.langTag = langTag;
    }

    public static Lang get() {
        return new Lang(RequestContext.get().getLang() == null ? "zh_CN" : RequestContext.get().getLang());
    }

    public String getLangTag() {
        return langTag;
    }
}
