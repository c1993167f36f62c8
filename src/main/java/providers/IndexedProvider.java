/*
 * Serves as one Supplier class for several component bindings, where kind picks what get() builds
 * or returns and target is what it reads. The kinds that build something make a new object on
 * every call. Only get() looks at kind, so an unknown kind fails there.
 */
package providers;

import app.bridge.CookieJarFactory;
import app.bridge.FilteringWebViewClient;
import app.signer.SignService;

import di.AuthComponent;

import inject.Supplier;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

import twid.SessionStore;

/**
 * The providers of the components, picked by kind:
 * 0 a new FilteringWebViewClient over the component's OkHttp client,
 * 1 the activity the sign service is attached to,
 * 2 the OkHttp client, its cookies shared with the web view,
 * 3 the fingerprint bridge's session,
 * 4 the component's context.
 */
public final class IndexedProvider implements Supplier {
    public final int kind;
    public final Object target;

    public IndexedProvider(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0: {
                AuthComponent component = (AuthComponent) this.target;
                // The web view client is new on every call, but the HTTP client comes from the
                // component's provider.
                return new FilteringWebViewClient((OkHttpClient) component.httpClientProvider.get());
            }
            case 1:
                return ((SignService) this.target).activity;
            case 2:
                // Builds a new client on every call and ignores target. Each client gets whatever
                // CookieJarFactory.INSTANCE supplies.
                return new OkHttpClient.Builder()
                        .cookieJar((CookieJar) CookieJarFactory.INSTANCE.get())
                        .build();
            case 3: {
                AuthComponent component = (AuthComponent) this.target;
                // A new SessionStore on every call, built from the component's context, public key
                // and push token.
                return new SessionStore(component.context, component.publicKey, component.pushToken);
            }
            case 4:
                return ((AuthComponent) this.target).context;
            default:
                // An unknown kind is accepted when the object is constructed and fails only here.
                throw new IllegalStateException("unknown provider kind: " + this.kind);
        }
    }
}
