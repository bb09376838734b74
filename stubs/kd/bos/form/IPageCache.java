package kd.bos.form;

import java.util.Map;

/** Host stand-in: text values a form keeps between requests. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();
}
