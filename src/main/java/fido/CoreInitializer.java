/*
 * Builds the process-wide component bundle once, then copies parts of it into static holders and
 * fills two static result-code message maps from the app's string resources. initialize is the
 * core path. It creates a FingerprintAuthenticator on the given context and has createComponent
 * build the bundle. It then stores the bundle in instance, gives the hash configurator to
 * CertSigner and the library holder to PlatformUtil, and loads the messages last. init only
 * forwards to initialize. The three synchronized methods lock on the class; loadErrorMessages
 * takes no lock and can be rerun alone to reload the texts.
 */
package fido;

import app.signer.ResultCode;
import app.signer.TwidResultCode;

import device.keys.CertSigner;
import device.keys.HashConfigurator;
import device.keys.TwcaLibHolder;

import util.PlatformUtil;

import logging.Logger2;
import logging.LoggerFactory;

import android.content.Context;

import com.pelvovan.beepay.R;

import java.util.EnumMap;

import static app.signer.ResultCode.*;

public abstract class CoreInitializer {

    public static final Logger2 log = LoggerFactory.getLogger(CoreInitializer.class);
    /**
     * Singleton bundle: null until the first initialize stores it, and nothing in this class
     * clears it, so later callers share that one bundle.
     */
    public static ComponentBundle instance;

    /**
     * 初始化元件
     *
     * @param authenticator
     */
    public static synchronized ComponentBundle createComponent(FingerprintAuthenticator authenticator) {

        log.t("initiate twid core component");

        // The builder must get the authenticator before build(). This method neither checks nor
        // sets instance; only initialize does that.
        ComponentBuilder builder = new ComponentBuilder();
        builder.authenticator = authenticator;
        return builder.build();
    }

    /**
     * 初始化，交由 initialize 處理。
     *
     * @param context
     */
    synchronized public static void init(Context context) {

        // This method already holds the class lock, and initialize takes the same lock again; Java
        // monitors are reentrant, so the nested call does not block.
        CoreInitializer.initialize(context);
    }

    /**
     *
     * 初始化 Component，設定 Singleton 的 Component
     *
     * @param context
     */
    public static synchronized void initialize(Context context) {

        // Only the first call does work. Later calls return here even with another context, and
        // the bundle keeps the first context.
        if (instance != null) {

            log.v("already initialized");

            return;
        }

        // FingerprintAuthenticator
        FingerprintAuthenticator auth = new FingerprintAuthenticator();
        // The authenticator keeps this context for its fingerprint-manager and package-manager
        // calls for as long as the bundle lives.
        auth.context = context;

        // ComponentBundle
        ComponentBundle component = createComponent(auth);
        // instance is set before the two Supplier reads below, so if either get() throws, instance
        // stays set and a later initialize returns at the early check without repeating the static
        // setup.
        instance = component;
        // twcaComponent and twcaLib are read through inject.Supplier.get(), and these casts fix what
        // those fields must hold.
        HashConfigurator twcaComponent = (HashConfigurator)((inject.Supplier)instance.twcaComponent).get();

        // This assignment is what gives the static CertSigner.twcaComponent the bundle's
        // configurator, so code reading it depends on initialize having run.
        CertSigner.twcaComponent = twcaComponent;

        TwcaLibHolder twcaLib = (TwcaLibHolder)((inject.Supplier)instance.twcaLib).get();

        // Likewise hands the bundle's library holder to the static PlatformUtil.twcaHolder.
        PlatformUtil.twcaHolder = twcaLib;

        // Messages are loaded last and read the context's resources now, so their language follows
        // this context's locale at the time of the call.
        CoreInitializer.loadErrorMessages(context);
    }

    /**
     * 載入錯誤代碼對應的訊息。
     *
     * @param context
     */
    public static void loadErrorMessages(Context context) {

        // 錯誤代碼。
        log.t("setup static component with current locale");

        // codeMap is a shared static map; put replaces any earlier text for a code, so a second
        // call overwrites every listed entry instead of adding to it.
        EnumMap<TwidResultCode, String> bridgeMap = TwidResultCode.codeMap;
        bridgeMap.put(TwidResultCode.OK, context.getString(R.string.twid_msg_ok));
        bridgeMap.put(TwidResultCode.TWID_NOT_INSTALLED, context.getString(R.string.twid_msg_twid_not_installed));
        bridgeMap.put(TwidResultCode.PARAM_INVALID, context.getString(R.string.twid_msg_param_invalid));
        bridgeMap.put(TwidResultCode.PLAINTEXT_ABSENT, context.getString(R.string.twid_msg_plaintext_absent));
        bridgeMap.put(TwidResultCode.APPNAME_UNAVAILABLE, context.getString(R.string.twid_msg_appname_unavailable));
        bridgeMap.put(TwidResultCode.TOKEN_UNAVAILABLE, context.getString(R.string.twid_msg_token_unavailable));
        bridgeMap.put(TwidResultCode.APPNAME_INVALID, context.getString(R.string.twid_msg_appname_invalid));
        bridgeMap.put(TwidResultCode.TOKEN_INVALID, context.getString(R.string.twid_msg_token_invalid));
        bridgeMap.put(TwidResultCode.TOKEN_EXPIRED, context.getString(R.string.twid_msg_token_expired));
        bridgeMap.put(TwidResultCode.TOKEN_UNKNOWN_ERROR, context.getString(R.string.twid_msg_token_unknown_error));
        bridgeMap.put(TwidResultCode.CERT_NOT_APPLIED, context.getString(R.string.twid_msg_cert_not_applied));
        bridgeMap.put(TwidResultCode.CERT_UNAVAILABLE, context.getString(R.string.twid_msg_cert_unavailable));
        bridgeMap.put(TwidResultCode.SIGNING_TIME_UNAVAILABLE, context.getString(R.string.twid_msg_signing_time_unavailable));
        bridgeMap.put(TwidResultCode.GENERAL_ERROR, context.getString(R.string.twid_msg_general_error));
        bridgeMap.put(TwidResultCode.APP_OUT_OF_DATE, context.getString(R.string.twid_msg_app_out_of_date));

        // 錯誤代碼。
        EnumMap<ResultCode, String> messagesMap = ResultCode.MESSAGES;
        // ResultCode is app.signer.ResultCode, statically imported, so bare names such as OK here
        // are its constants, not TwidResultCode's.
        messagesMap.put(OK, context.getString(R.string.sign_msg_ok));
        messagesMap.put(ERROR, context.getString(R.string.sign_msg_error));
        messagesMap.put(INVALID_PARAM, context.getString(R.string.sign_msg_invalid_param));
        messagesMap.put(OPERATION_CANCELED, context.getString(R.string.sign_msg_operation_canceled));
        messagesMap.put(UNAUTHORIZED_WEBCOM, context.getString(R.string.sign_msg_unauthorized_webcom));
        messagesMap.put(INVALID_TRUST_TOKEN, context.getString(R.string.sign_msg_invalid_trust_token));
        messagesMap.put(SERVER_TIME_UNAVAILABLE, context.getString(R.string.sign_msg_server_time_unavailable));
        messagesMap.put(UNAUTHORIZED_DOMAIN, context.getString(R.string.sign_msg_unauthorized_domain));
        messagesMap.put(TEMPLATE_UNAVAILABLE, context.getString(R.string.sign_msg_template_unavailable));
        messagesMap.put(PHONE_PERMISSION_NOT_GRANTED, context.getString(R.string.sign_msg_phone_permission_not_granted));
        // This entry and GEN_KEY_IN_HARDWARE_ERROR get fixed Chinese text instead of a string
        // resource, so they do not change with the locale.
        messagesMap.put(BIOMETRIC_DEVICE_CHECK, "裝置不符FIDO使用限制");

        messagesMap.put(CERT_NOT_FOUND, context.getString(R.string.sign_msg_cert_not_found));
        messagesMap.put(CERT_ID_NOT_MATCH, context.getString(R.string.sign_msg_cert_id_not_match));
        messagesMap.put(INVALID_CERT, context.getString(R.string.sign_msg_invalid_cert));
        messagesMap.put(STORE_CERT_ERROR, context.getString(R.string.sign_msg_store_cert_error));
        messagesMap.put(IMPORT_CERT_ERROR, context.getString(R.string.sign_msg_import_cert_error));
        messagesMap.put(LOAD_CERT_ERROR, context.getString(R.string.sign_msg_load_cert_error));
        messagesMap.put(DELETE_CERT_ERROR, context.getString(R.string.sign_msg_delete_cert_error));
        messagesMap.put(PASSWORD_INVALID, context.getString(R.string.sign_msg_password_invalid));
        messagesMap.put(KEY_LOCKED, context.getString(R.string.sign_msg_key_locked));
        messagesMap.put(KEY_ERASED, context.getString(R.string.sign_msg_key_erased));
        messagesMap.put(CERT_NO_PASSWORD, context.getString(R.string.sign_msg_cert_no_password));
        messagesMap.put(CHANGE_PASSWORD_ERROR, context.getString(R.string.sign_msg_change_password_error));
        messagesMap.put(INVALID_KEY_BITS, context.getString(R.string.sign_msg_invalid_key_bits));
        messagesMap.put(UNMATCHED_KEY, context.getString(R.string.sign_msg_unmatched_key));
        messagesMap.put(GEN_KEY_ERROR, context.getString(R.string.sign_msg_gen_key_error));
        messagesMap.put(GEN_KEY_IN_HARDWARE_ERROR,"產生硬體金鑰失敗");
        messagesMap.put(ResultCode.EXISTENT_KEY, context.getString(R.string.sign_msg_existent_key));
        messagesMap.put(STORE_KEY_ERROR, context.getString(R.string.sign_msg_store_key_error));
        messagesMap.put(LOAD_KEY_ERROR, context.getString(R.string.sign_msg_load_key_error));
        messagesMap.put(SIGN_ERROR, context.getString(R.string.sign_msg_sign_error));
        messagesMap.put(SIGNER_NOT_SELECTED, context.getString(R.string.sign_msg_signer_not_selected));
        messagesMap.put(ResultCode.NOT_BOUND_KEY_IRREVERSIBLE_ERROR, context.getString(R.string.sign_msg_not_bound_key_irreversible_error));
        messagesMap.put(ResultCode.BOUND_KEY_IRREVERSIBLE_ERROR, context.getString(R.string.sign_msg_bound_key_irreversible_error));

        messagesMap.put(P7_VERIFY_ERROR, context.getString(R.string.sign_msg_p7_verify_error));
        messagesMap.put(P7_VERIFY_CERT_VERIFY_ERROR, context.getString(R.string.sign_msg_p7_verify_cert_verify_error));
        messagesMap.put(P7_VERIFY_CERT_CHAIN_INVALID, context.getString(R.string.sign_msg_p7_verify_cert_chain_invalid));
        messagesMap.put(P7_VERIFY_NO_SIGNER_CERT, context.getString(R.string.sign_msg_p7_verify_no_signer_cert));
        messagesMap.put(P7_VERIFY_NO_DATA, context.getString(R.string.sign_msg_p7_verify_no_data));
        messagesMap.put(P7_VERIFY_NO_ROOT_CERT, context.getString(R.string.sign_msg_p7_verify_no_root_cert));
        messagesMap.put(P7_VERIFY_SIGNER_NOT_SELECTED, context.getString(R.string.sign_msg_p7_verify_signer_not_selected));
    }

}
