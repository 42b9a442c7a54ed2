package vmos.vitamojo.common.utils.localStorage;

/**
 * Key-value storage contract whose reads answer through a result callback.
 */
public interface LocalStorageInterface {
    void set(String key, String data);
    void get(String key, LocalStorageResultCallback callback);
    void clear();
}
