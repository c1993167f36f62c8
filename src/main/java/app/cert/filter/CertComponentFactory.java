package app.cert.filter;

import app.cert.CertManager;
import app.security.EventBusRegistry;
import com.pelvovan.beepay.R;
import com.welnotix.crypto.twcalib;
import crypto.CryptoException;
import device.keys.CertKeyHolder;
import device.keys.DeviceFeatureKeyProvider;
import device.keys.HashTypeConfigurator;
import device.keys.TwcaLibHolder;

import inject.Supplier;
import model.CertLevel;
import model.WebRecord;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public final class CertComponentFactory implements Supplier {
    /**
     * The three providers mean different things per kind; see get().
     */
    public CertComponentFactory(LoggerHolder module, Supplier contextProvider, Supplier twcaLibProvider, Supplier certKeyProvider, int type) {
        this.kind = type;
        this.module = module;
        this.firstProvider = contextProvider;
        this.secondProvider = twcaLibProvider;
        this.thirdProvider = certKeyProvider;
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
                certKeyHolder.getClass();
                CertDatabaseHelper helper = new CertDatabaseHelper(context, "twidcert2.db", null, 18);
                helper.context = context;
                helper.cryptoLib = twcaLibHolder;
                helper.keyProvider = certKeyHolder;
                CertDatabaseHelper.LOGGER.info(Boolean.FALSE, "user kpp enabled: {}");
                holder = helper;
                break;
            }
            // Kind 2: first provider gives CertDatabase, second CertKeyHolder; builds the
            // CertManager that the sign tasks share.
            case 2: {
                CertManager manager = new CertManager();
                manager.certStore = (CertDatabase) this.firstProvider.get();
                manager.pinEncoder = (CertKeyHolder) this.secondProvider.get();
                manager.pwdCache = new HashMap();
                // the cached passwords are dropped when the app closes (RecordBase event)
                EventBusRegistry.register(manager);
                holder = manager;
                break;
            }
            // Kind 3: first provider gives Context, second TwcaLibHolder; builds the key password
            // provider (a CertKeyHolder).
            case 3: {
                holder = DeviceFeatureKeyProvider.create((Context) this.firstProvider.get(),
                        (TwcaLibHolder) this.secondProvider.get());
                break;
            }
            // Kind 4: first provider gives Context; builds the TWCA library component for
            // CertSigner.twcaComponent. A library that fails to load leaves twcaLib null, which
            // CertSigner reports.
            case 4: {
                Context context = (Context) this.firstProvider.get();
                HashTypeConfigurator configurator = new HashTypeConfigurator();
                twcalib lib = new twcalib();
                int loaded = lib.Load(context);
                if (loaded == 0) {
                    configurator.twcaLib = lib;
                    try {
                        configurator.applyHashType();
                    } catch (CryptoException e) {
                        CertDatabaseHelper.LOGGER.error("twca lib setHashType error", e);
                    }
                } else {
                    CertDatabaseHelper.LOGGER.error(loaded, "twca lib load error: {}");
                }
                holder = configurator;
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
                database.db = databaseHelper.getWritableDatabase();
                // the app's web list replaces the stored one
                database.updateWebs(appWebs(databaseHelper.context));
                holder = database;
                break;
            }
        }
        return holder;
    }

    /**
     * The app's web list: one web, the service's own at hostUrl, with the sn and company number
     * that the settings web_sn and web_com_no give and the app's name as its company's; it sets no
     * levels or rules.
     */
    public static ArrayList<WebRecord> appWebs(Context context) {
        WebRecord web = new WebRecord();
        web.sn = context.getResources().getInteger(R.integer.web_sn);
        web.url = context.getString(R.string.hostUrl);
        web.comNo = context.getString(R.string.web_com_no);
        web.com = web.desc = context.getString(R.string.app_name);
        web.certLevel = web.authLevel = new CertLevel();
        web.businessCode = web.twidRule = web.outerRule = "";
        ArrayList<WebRecord> webs = new ArrayList<>();
        webs.add(web);
        return webs;
    }

    public final LoggerHolder module;
    public final Supplier firstProvider;
    public final Supplier secondProvider;
    public final Supplier thirdProvider;
    public final int kind;
}
