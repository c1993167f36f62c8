package fido;

import app.signer.ResultCode;
import app.signer.ResultCode2;

import device.keys.CertSigner;
import device.keys.HashConfigurator;
import device.keys.TwcaLibHolder;

import P0.PlatformUtil;

import logging.Logger2;
import logging.LoggerFactory;

import android.content.Context;

import java.util.EnumMap;

import static app.signer.ResultCode.*;

/**
 * Owns the process-wide ComponentBundle singleton. Every entry point is synchronized on the class,
 * so only one initialization runs at a time.
 */
public abstract class CoreInitializer {

    public static final Logger2 log = LoggerFactory.getLogger(CoreInitializer.class);
    public static ComponentBundle instance;

    /**
     * 初始化元件
     *
     * @param authenticator
     */
    public static synchronized ComponentBundle createComponent(FingerprintAuthenticator authenticator) {

        log.t("initiate twid core component");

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

        CoreInitializer.initialize(context);
    }

    /**
     *
     * 初始化 Component，設定 Singleton 的 Component
     *
     * @param context
     */
    public static synchronized void initialize(Context context) {

        // Later calls return here even when given another context. Messages therefore stay in the
        // locale of the first call unless loadErrorMessages is called again.
        if (instance != null) {

            log.v("already initialized");

            return;
        }

        // FingerprintAuthenticator
        FingerprintAuthenticator auth = new FingerprintAuthenticator();
        auth.context = context;

        // ComponentBundle
        ComponentBundle component = createComponent(auth);
        // instance must be set before the two static hooks below read from it.
        instance = component;
        // twcaComponent and twcaLib are read through inject.Supplier.get(), and these casts fix what
        // those fields must hold.
        HashConfigurator twcaComponent = (HashConfigurator)((inject.Supplier)instance.twcaComponent).get();

        CertSigner.twcaComponent = twcaComponent;

        TwcaLibHolder twcaLib = (TwcaLibHolder)((inject.Supplier)instance.twcaLib).get();

        PlatformUtil.twcaHolder = twcaLib;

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

        EnumMap<ResultCode2, String> bridgeMap = ResultCode2.codeMap;
        bridgeMap.put(ResultCode2.OK, context.getString(2131820806));
        bridgeMap.put(ResultCode2.TWID_NOT_INSTALLED, context.getString(2131820813));
        bridgeMap.put(ResultCode2.PARAM_INVALID, context.getString(2131820807));
        bridgeMap.put(ResultCode2.PLAINTEXT_ABSENT, context.getString(2131820808));
        bridgeMap.put(ResultCode2.APPNAME_UNAVAILABLE, context.getString(2131820802));
        bridgeMap.put(ResultCode2.TOKEN_UNAVAILABLE, context.getString(2131820812));
        bridgeMap.put(ResultCode2.APPNAME_INVALID, context.getString(2131820801));
        bridgeMap.put(ResultCode2.TOKEN_INVALID, context.getString(2131820811));
        bridgeMap.put(ResultCode2.TOKEN_EXPIRED, context.getString(2131820810));
        bridgeMap.put(ResultCode2.TOKEN_UNKNOWN_ERROR, context.getString(2131820814));
        bridgeMap.put(ResultCode2.CERT_NOT_APPLIED, context.getString(2131820803));
        bridgeMap.put(ResultCode2.CERT_UNAVAILABLE, context.getString(2131820804));
        bridgeMap.put(ResultCode2.SIGNING_TIME_UNAVAILABLE, context.getString(2131820809));
        bridgeMap.put(ResultCode2.GENERAL_ERROR, context.getString(2131820805));
        bridgeMap.put(ResultCode2.APP_OUT_OF_DATE, context.getString(2131820800));

        // 錯誤代碼。
        EnumMap<ResultCode, String> messagesMap = ResultCode.MESSAGES;
        messagesMap.put(OK, context.getString(2131820860));
        messagesMap.put(ERROR, context.getString(2131820849));
        messagesMap.put(INVALID_PARAM, context.getString(2131820853));
        messagesMap.put(OPERATION_CANCELED, context.getString(2131820861));
        messagesMap.put(UNAUTHORIZED_WEBCOM, context.getString(2131820878));
        messagesMap.put(INVALID_TRUST_TOKEN, context.getString(2131820854));
        messagesMap.put(SERVER_TIME_UNAVAILABLE, context.getString(2131820871));
        messagesMap.put(UNAUTHORIZED_DOMAIN, context.getString(2131820877));
        messagesMap.put(TEMPLATE_UNAVAILABLE, context.getString(2131820876));
        messagesMap.put(PHONE_PERMISSION_NOT_GRANTED, context.getString(2131820870));
        // Fixed text rather than a resource, so this entry stays in Chinese whatever the locale.
        messagesMap.put(BIOMETRIC_DEVICE_CHECK, "裝置不符FIDO使用限制");

        messagesMap.put(CERT_NOT_FOUND, context.getString(2131820844));
        messagesMap.put(CERT_ID_NOT_MATCH, context.getString(2131820842));
        messagesMap.put(INVALID_CERT, context.getString(2131820851));
        messagesMap.put(STORE_CERT_ERROR, context.getString(2131820874));
        messagesMap.put(IMPORT_CERT_ERROR, context.getString(2131820850));
        messagesMap.put(LOAD_CERT_ERROR, context.getString(2131820857));
        messagesMap.put(DELETE_CERT_ERROR, context.getString(2131820846));
        messagesMap.put(PASSWORD_INVALID, context.getString(2131820869));
        messagesMap.put(KEY_LOCKED, context.getString(2131820856));
        messagesMap.put(KEY_ERASED, context.getString(2131820855));
        messagesMap.put(CERT_NO_PASSWORD, context.getString(2131820843));
        messagesMap.put(CHANGE_PASSWORD_ERROR, context.getString(2131820845));
        messagesMap.put(INVALID_KEY_BITS, context.getString(2131820852));
        messagesMap.put(UNMATCHED_KEY, context.getString(2131820879));
        messagesMap.put(GEN_KEY_ERROR, context.getString(2131820848));
        // Fixed text rather than a resource, so this entry stays in Chinese whatever the locale.
        messagesMap.put(GEN_KEY_IN_HARDWARE_ERROR,"產生硬體金鑰失敗");
        messagesMap.put(ResultCode.EXISTENT_KEY, context.getString(2131820847));
        messagesMap.put(STORE_KEY_ERROR, context.getString(2131820875));
        messagesMap.put(LOAD_KEY_ERROR, context.getString(2131820858));
        messagesMap.put(SIGN_ERROR, context.getString(2131820872));
        messagesMap.put(SIGNER_NOT_SELECTED, context.getString(2131820873));
        messagesMap.put(ResultCode.NOT_BOUND_KEY_IRREVERSIBLE_ERROR, context.getString(2131820859));
        messagesMap.put(ResultCode.BOUND_KEY_IRREVERSIBLE_ERROR, context.getString(2131820841));

        messagesMap.put(P7_VERIFY_ERROR, context.getString(2131820862));
        messagesMap.put(P7_VERIFY_CERT_VERIFY_ERROR, context.getString(2131820864));
        messagesMap.put(P7_VERIFY_CERT_CHAIN_INVALID, context.getString(2131820863));
        messagesMap.put(P7_VERIFY_NO_SIGNER_CERT, context.getString(2131820867));
        messagesMap.put(P7_VERIFY_NO_DATA, context.getString(2131820865));
        messagesMap.put(P7_VERIFY_NO_ROOT_CERT, context.getString(2131820866));
        messagesMap.put(P7_VERIFY_SIGNER_NOT_SELECTED, context.getString(2131820868));
    }

}
