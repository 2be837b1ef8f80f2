// Stand-in for the Kingdee Cosmic platform (kd.bos): a cache region of an app.
package kd.bos.entity.cache;

public interface IAppCache {
    <T> T get(String key, Class<T> type);

    <T> void put(String key, T value);

    void remove(String key);
}
