package app.util;

import app.net.CacheEntry;

import java.util.Vector;

/**
 * <p>CacheRegistry class acts as a repository of all cache objects. After creating 
 * an instance of the cache, register it with this registry.
 */

public class CacheRegistry {

  // Singleton instance
  private static CacheRegistry instance = null;

  // List of cache objects
  private Vector<CacheEntry> entries = new Vector<CacheEntry>( 29 );

  // Just a private constructor
  private CacheRegistry() {}

  // Instantiate and return
  public static CacheRegistry getInstance(){
    // The registry is created on first use.
    if ( instance == null )
      instance = new CacheRegistry();
    return instance;
  }

  /**
   * Registers a cache object that was created
   * @param aCache A cache object that was instantiated.
   */
  public void register( CacheEntry aCache ){
    // Entries are only ever added, so each registered cache stays referenced for as long as the
    // registry exists.
    entries.add( aCache );
  }
 
}
