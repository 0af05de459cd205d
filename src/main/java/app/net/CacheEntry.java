package app.net;

/**
 * Marks a cache that is registered with app.util.CacheRegistry.
 */
public interface CacheEntry {
}
