/*
 * Stand-in for the old support library's SimpleArrayMap: hands on to androidx.collection's.
 */
package android.support.v4.util;

public class SimpleArrayMap<K, V> extends androidx.collection.SimpleArrayMap<K, V> {
}
