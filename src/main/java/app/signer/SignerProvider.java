package app.signer;

/* first-commit project code kept out of the compile: ProvidedSigner and ProvidedService, which it hands out, are not in the first commit, and no job starts it
import di.Supplier;
import util.Checks;
*/

/* first-commit project code kept out of the compile: ProvidedSigner and ProvidedService, which it hands out, are not in the first commit, and no job starts it
public final class SignerProvider implements Supplier {
    public final int kind;

    public SignerProvider(
            final LogHolder holder, final Supplier source,
            final int kind) {
        this.kind = kind;
        this.holder = holder;
        this.source = source;
    }

    @Override
    public final Object get() {
        // kind 0 yields a ProvidedSigner; any other value yields a ProvidedService.
        switch (this.kind) {
            case 0:
                ProvidedSigner signer = (ProvidedSigner) this.source.get();
                // getClass() here only forces a NullPointerException when holder is null.
                this.holder.getClass();
                Checks.checkNotNull(signer);
                return signer;
            default:
                ProvidedService service = (ProvidedService) this.source.get();
                this.holder.getClass();
                Checks.checkNotNull(service);
                return service;
        }
    }

    public final LogHolder holder;
    public final Supplier source;
}
*/
