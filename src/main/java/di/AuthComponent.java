/*
 * Keeps the constructor's context, key and token and wires the providers over them. A
 * CachedProvider builds its object on the first get() and returns that object afterwards;
 * contextProvider and clientProvider are not cached, so every get() asks IndexedProvider again.
 * The push store is a chain: serviceProvider's factory (kind 1) takes helperProvider, whose
 * factory (kind 0) takes contextProvider, so one helper is built and then shared.
 */
package di;

import android.content.Context;

import app.push.PushDatabaseFactory;

import inject.CachedProvider;
import inject.Supplier;

import providers.IndexedProvider;

/**
 * The objects of the fingerprint bridge, built once per process: the session (configProvider),
 * the push store (serviceProvider), the OkHttp client sharing the web view's cookies
 * (httpClientProvider) and, new for each web view, the FilteringWebViewClient (clientProvider).
 */
public final class AuthComponent {
    public final Context context;
    public final String publicKey;
    public final String pushToken;

    public final Supplier contextProvider;
    public final Supplier configProvider;
    public final Supplier serviceProvider;
    public final Supplier httpClientProvider;
    public final Supplier clientProvider;

    public AuthComponent(Context context, String publicKey, String pushToken) {
        this.context = context;
        this.publicKey = publicKey;
        this.pushToken = pushToken;
        PushModule pushModule = new PushModule();
        // context, publicKey and pushToken are assigned before any provider exists, so a provider
        // holding this finds them set.
        this.contextProvider = new IndexedProvider(4, this);
        this.configProvider = new CachedProvider(new IndexedProvider(3, this));
        Supplier helperProvider = new CachedProvider(new PushDatabaseFactory(pushModule, this.contextProvider, 0));
        this.serviceProvider = new CachedProvider(new PushDatabaseFactory(pushModule, helperProvider, 1));
        this.httpClientProvider = new CachedProvider(new IndexedProvider(2, this));
        this.clientProvider = new IndexedProvider(0, this);
    }
}
