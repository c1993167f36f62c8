package di;

/**
 * The module of the push store's providers (PushDatabaseFactory kinds 0 and 1): they build the
 * database helper and the PushDao themselves and only need the module to exist.
 */
public final class PushModule {
}
