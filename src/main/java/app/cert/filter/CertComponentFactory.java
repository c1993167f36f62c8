package app.cert.filter;

import device.keys.CertKeyHolder;
import device.keys.TwcaLibHolder;

import inject.Supplier;

import android.content.Context;

import java.util.HashMap;

public final class CertComponentFactory implements Supplier {
    /**
     * The three providers mean different things per kind; see get().
     */
    public CertComponentFactory(LoggerHolder module, Supplier contextProvider, Supplier twcaLibProvider, Supplier certKeyProdiver, int type) {
        this.kind = type;
        this.module = module;
        this.firstProvider = contextProvider;
        this.secondProvider = twcaLibProvider;
        this.thirdProvider = certKeyProdiver;
    }

    @Override
    public final Object get() {
        Object holder;
        switch (this.kind) {
            // Kind 0: first provider gives Context, second TwcaLibHolder, third CertKeyHolder.
            case 0: {
                Context context = (Context) this.firstProvider.get();
                TwcaLibHolder twcaLibHolder = (TwcaLibHolder) this.secondProvider.get();
                CertKeyHolder certKeyHolder = (CertKeyHolder) this.thirdProvider.get();
                // getClass() calls throw NullPointerException when the value is null.
                this.module.getClass();
                // Loaded before the helper is built; later loads in the same process are ignored.
                System.loadLibrary("sqlcipher");
                Object logger = CertDatabaseHelper.LOGGER;
                certKeyHolder.getClass();
                CertDatabaseHelper helper = new CertDatabaseHelper(context, "twidcert2.db", null, 18);
                helper.context = context;
                helper.cryptoLib = twcaLibHolder;
                helper.config = certKeyHolder;
                Boolean enabled = Boolean.FALSE;
                CertDatabaseHelper.LOGGER.info(enabled, "user kpp enabled: {}");
                holder = helper;
                break;
            }
            // Other kinds: first gives CertDatabaseHelper, second CertKeyHolder, third
            // TwcaLibHolder, in a different order from kind 0.
            default: {
                CertDatabaseHelper databaseHelper = (CertDatabaseHelper) this.firstProvider.get();
                CertKeyHolder certKeyHolder2 = (CertKeyHolder) this.secondProvider.get();
                TwcaLibHolder twcaLibHolder2 = (TwcaLibHolder) this.thirdProvider.get();
                this.module.getClass();
                CertDatabase database = new CertDatabase();
                database.userAttrCache = new HashMap();
                database.keyProvider = certKeyHolder2;
                database.libHolder = twcaLibHolder2;
                database.dbHelper = databaseHelper;
                certKeyHolder2.getClass();
                // Opens the writable database right away, during construction.
                database.database = databaseHelper.openWritableDatabase();
                holder = database;
                break;
            }
        }
        return holder;
    }

    public final LoggerHolder module;
    public final Supplier firstProvider;
    public final Supplier secondProvider;
    public final Supplier thirdProvider;
    public final int kind;
}
