package de.valdario.viewneo.player.models.exception;

/**
 * Key Value
 * <p>
 * A simple immutable pair, used for example for the HTTP basic auth credentials (user name,
 * password) and the titled pages of the developer dialog.
 */
public class KeyValue<K, V> {
    private final K mKey;
    private final V mValue;

    public KeyValue(K key, V value) {
        mKey = key;
        mValue = value;
    }

    public K getKey() {
        return mKey;
    }

    public V getValue() {
        return mValue;
    }
}
