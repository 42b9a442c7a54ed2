package vmos.vitamojo.common.utils.localStorage;

/**
 * Receives the result of a read; LocalStorage passes null for a missing key.
 */
public interface LocalStorageResultCallback {
    void onResult(String data);
}
