package kd.bos.cache;

/** Host stand-in: a cache shared by all users of one app. */
public interface IAppCache {
    <T> void put(String key, T value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
