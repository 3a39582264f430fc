/*
 * Cache subsets that a clear can target, named in lower camel case as written.
 */
package callback;

/** What CacheCleaner.clearCacheByScope clears. */
public enum CacheScope {
    all, account, onlyLogin, withoutLogin, common
}
