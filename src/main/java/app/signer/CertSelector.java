/*
 * Chooses one signing certificate for a request and checks whether the device is ready for user
 * authentication. selectSigner turns the filter and validTo text into CertFilter objects and a
 * Date, and asks certDb's store for matching entries. It sorts them, drops those failing the
 * key-usage mask, labels each entry from strings and records it in strings.certsById. It then
 * either asks the user through resultMapper or takes the first entry. Both static methods take the
 * selector as their first argument and throw a NullPointerException when it is null.
 */
package app.signer;

import android.app.KeyguardManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.biometric.BiometricManager;

import app.cert.CertComparator;
import app.cert.CertManager;
import app.cert.filter.CertFilter;
import app.cert.filter.FilterException;
import model.AppCertInfo;
import model.CertDetail;
import model.CertEntry;
import model.CertWithoutPwd;
import model.WebInfo;
import app.common.ConfirmDialogHelper;
import l2.KeyStatusHolder;
import logging.Logger2;
import logging.LoggerFactory;
import com.google.android.gms.internal.measurement.J3;
import com.pelvovan.beepay.MainActivity;
import device.keys.DeviceFeatureKeyProvider;
import fido.RequestData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class CertSelector {
    public static final Logger2 LOG = LoggerFactory.getLogger(CertSelector.class);
    public KeyStatusHolder handlerCallback;
    public DeviceFeatureKeyProvider keyManager;
    public RequestData requestData;
    public final CertManager certDb;
    public CertStrings strings;
    public CertDetail certDetail;
    /**
     * Built with the OK, ERROR and OPERATION_CANCELED codes; selectSigner calls its
     * requestSelection so the user can pick among the candidates.
     */
    public final ConfirmDialogHelper resultMapper = new ConfirmDialogHelper(ResultCode.OK, ResultCode.ERROR, ResultCode.OPERATION_CANCELED);
    public CertDetail selectedCert;
    /** The web/app of the page that uses the service (null: none loaded). */
    public WebInfo webcom;

    /**
     * The store given here is what selectSigner queries; strings and the other public fields start
     * null and must be assigned from outside.
     */
    public CertSelector(CertManager certDatabase) {
        new HashSet<>();
        this.certDb = certDatabase;
    }

    /**
     * Returns Object[]{userChose, id, name} on success, otherwise a ResultCode. filters holds the
     * filters, separated by "//"; validTo is an optional 14-digit timestamp.
     */
    public static CertSelectResult selectSigner(CertSelector certSelector, String filters, String validTo, long flags, long keyUsageMask, ResultListener resultListener) throws InterruptedException {
        certSelector.getClass();
        // Null, or the literal "null" in any case, means no value here, so neither becomes filter
        // or date text.
        String filterText = nullToEmpty(filters);
        String validToText = nullToEmpty(validTo);
        Date date = null;
        if (!TextUtils.isEmpty(validToText)) {
            try {
                // validTo is read as 14 digits of year, month, day, hour, minute and second in
                // Taipei local time. Text whose start cannot be parsed yields INVALID_PARAM, while
                // DateFormat.parse ignores anything after a parsable prefix.
                DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN);
                format.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
                date = format.parse(validToText);
            } catch (ParseException e) {
                LOG.info("selectSignerEx parse date error: ", e);
                return new CertSelectResult(ResultCode.INVALID_PARAM);
            }
        }
        ArrayList arrayList = new ArrayList();
        if (!TextUtils.isEmpty(filterText)) {
            try {
                // Empty pieces are skipped, so "a//" and "//a" each give one filter. Any piece
                // that CertFilter rejects makes the whole call return INVALID_PARAM.
                for (String str3 : filterText.split("//")) {
                    if (str3.length() > 0) {
                        arrayList.add(new CertFilter(str3));
                    }
                }
            } catch (ParseException e) {
                LOG.info("SelectSignerEx parse filter error: ", e);
                return new CertSelectResult(ResultCode.INVALID_PARAM);
            }
        }
        CertManager certManager = certSelector.certDb;
        certManager.getClass();
        Logger2 logger = CertManager.LOG;
        if (logger.isDebugEnabled()) {
            logger.debug("selectCertsByFilters, validTo: {}, flags: {}, keyusage: {}", date, Long.toHexString(flags), Long.valueOf(keyUsageMask));
        }
        // Bit 4 goes straight to the store, and bit 8 is passed inverted as its second argument.
        // Either 64 or 128 sets orderByNta, and either 32 or 128 sets orderAsc. For example, flags
        // 192 sets both, 64 sets only orderByNta, and 32 sets only orderAsc.
        boolean bit4Set = (4 & flags) == 4;
        boolean bit8Set = (8 & flags) == 8;
        boolean orderByNta = (192 & flags) > 0;
        boolean orderAsc = (flags & 160) > 0;
        List arrayList2 = Collections.EMPTY_LIST;
        try {
            // A FilterException from the store ends the call with LOAD_CERT_ERROR. The returned
            // list must be mutable, because it is sorted in place and entries are later removed
            // from it.
            arrayList2 = certManager.certStore.getCertInfosByFilter(arrayList, !bit8Set, date, bit4Set);
            logger.debug("selectCertsByFilters, count: {}, orderByNta: {}, orderAsc: {}", Integer.valueOf(arrayList2.size()), Boolean.valueOf(orderByNta), Boolean.valueOf(orderAsc));
            Collections.sort(arrayList2, new CertComparator(orderByNta, orderAsc));
        } catch (FilterException e) {
            logger.error("selectCertsByFilters error", e);
            return new CertSelectResult(ResultCode.LOAD_CERT_ERROR);
        }
        int size = arrayList2.size();
        // A mask of 0 skips key-usage filtering entirely.
        if (keyUsageMask != 0) {
            logger.debug(Long.valueOf(keyUsageMask), "execute keyusage filter, request: {}");
            Iterator it = arrayList2.listIterator();
            while (it.hasNext()) {
                CertEntry certEntry = (CertEntry) it.next();
                // An entry is kept when at least one of bits 1, 2, 4, 8, 16, 32, 64, 128 or 32768
                // is set in both the mask and its certKeyUsage; any other mask bits are ignored.
                // For example, mask 3 keeps usage 2 and drops usage 4, and a mask holding only 256
                // drops every entry.
                boolean matches = (((keyUsageMask & 1) > 0L ? 1 : ((keyUsageMask & 1) == 0L ? 0 : -1)) != 0) && ((certEntry.certKeyUsage & 1) > 0);
                if (((keyUsageMask & 2) > 0) && (certEntry.certKeyUsage & 2) > 0) {
                    matches = true;
                }
                if (((keyUsageMask & 4) > 0) && (certEntry.certKeyUsage & 4) > 0) {
                    matches = true;
                }
                if (((keyUsageMask & 8) > 0) && (certEntry.certKeyUsage & 8) > 0) {
                    matches = true;
                }
                if (((keyUsageMask & 16) > 0) && (certEntry.certKeyUsage & 16) > 0) {
                    matches = true;
                }
                if (((keyUsageMask & 32) > 0) && (certEntry.certKeyUsage & 32) > 0) {
                    matches = true;
                }
                if (((keyUsageMask & 64) > 0) && (certEntry.certKeyUsage & 64) > 0) {
                    matches = true;
                }
                if (((keyUsageMask & 128) > 0) && (certEntry.certKeyUsage & 128) > 0) {
                    matches = true;
                }
                if (((keyUsageMask & 32768) > 0) && (certEntry.certKeyUsage & 32768) > 0) {
                    matches = true;
                }
                // Removing through the iterator lets the loop keep walking the same list.
                if (!matches) {
                    it.remove();
                }
                logger.trace("execute keyusage filter, info: {}, result: {}", Long.valueOf(certEntry.certKeyUsage), Boolean.valueOf(matches));
            }
            logger.trace("keyusage filter complete, countOri: {}, countAfterFilter: {}", Integer.valueOf(size), Integer.valueOf(arrayList2.size()));
        }
        if (arrayList2.size() == 0) {
            return new CertSelectResult(ResultCode.CERT_NOT_FOUND);
        }
        CertStrings strings = certSelector.strings;
        // strings must be non-null whenever any certificate survives filtering. The labels below
        // are written into the entries themselves.
        strings.getClass();
        ArrayList arrayList3 = new ArrayList();
        Iterator it2 = arrayList2.iterator();
        while (it2.hasNext()) {
            CertEntry certEntry2 = (CertEntry) it2.next();
            // CertWithoutPwd entries get a label, description and note from resources, and
            // AppCertInfo entries get only a label. Other entry types keep their own text.
            if (certEntry2 instanceof CertWithoutPwd) {
                certEntry2.label = strings.certLabel;
                CertWithoutPwd certWithoutPwd = (CertWithoutPwd) certEntry2;
                certWithoutPwd.description = strings.certDescription;
                certWithoutPwd.note = strings.certNote;
            } else if (certEntry2 instanceof AppCertInfo) {
                certEntry2.label = strings.appCertLabel;
            }
            // Each candidate is recorded by id so getCertById can find it later. Nothing in this
            // class clears the map, so it grows across calls and a repeated id is overwritten.
            strings.certsById.put(certEntry2.id, certEntry2);
            arrayList3.add(certEntry2);
        }
        // By default the user is asked only when more than one candidate exists. Bit 2 alone
        // prevents the prompt, bit 1 alone forces it even for a single candidate, and both bits
        // together keep the default. For example, flags 1 with one candidate prompts, but flags 3
        // with one candidate does not.
        boolean askUser = arrayList3.size() > 1;
        if ((flags & 3) != 3) {
            if ((flags & 2) == 2) {
                askUser = false;
            } else if ((flags & 1) == 1) {
                askUser = true;
            }
        }
        // Without a listener no prompt is shown, so the first sorted candidate is taken instead.
        if (askUser && resultListener != null) {
            LOG.info("call handler for cert selection");
            List<CertEntry> unmodifiableList = Collections.unmodifiableList(arrayList3);
            KeyStatusHolder keyStatusHolder = new KeyStatusHolder(4, resultListener);
            J3 selection = certSelector.resultMapper.requestSelection(unmodifiableList, keyStatusHolder, 0);
            Object error = selection.b_2;
            // A non-null b_2 is returned as the ResultCode; otherwise c is the chosen index. With
            // 3 candidates, index -1 or 3 gives ERROR, while a valid index returns TRUE, id and
            // name to mark a user choice.
            return error != null ? new CertSelectResult((ResultCode) error) : (((Integer) selection.c).intValue() < 0 || ((Integer) selection.c).intValue() >= arrayList3.size()) ? new CertSelectResult(ResultCode.ERROR) : new CertSelectResult(new Object[]{Boolean.TRUE, ((CertEntry) arrayList3.get(((Integer) selection.c).intValue())).id, ((CertEntry) arrayList3.get(((Integer) selection.c).intValue())).getName()});
        }
        // Both lists hold the same entries in the same order, so index 0 is the first sorted
        // candidate. FALSE marks that the user made no choice.
        CertEntry certEntry3 = (CertEntry) arrayList2.get(0);
        LOG.info("cert selected");
        return new CertSelectResult(new Object[]{Boolean.FALSE, certEntry3.id, certEntry3.getName()});
    }

    /**
     * Returns "" for null and for "null" in any case with surrounding whitespace, such as " NULL
     * ". Every other string, including a blank one, is returned unchanged and untrimmed.
     */
    public static String nullToEmpty(String str) {
        return (str == null || str.trim().equalsIgnoreCase("null")) ? "" : str;
    }

    public static ResultCode checkBiometric(CertSelector certSelector, MainActivity mainActivity, boolean requireBiometric) {
        certSelector.getClass();
        // KeyguardManager.isDeviceSecure needs API 23, so older devices get BIOMETRIC_DEVICE_CHECK
        // before it is called.
        if (Build.VERSION.SDK_INT < 23) {
            return ResultCode.BIOMETRIC_DEVICE_CHECK;
        }
        // A device without a secure lock screen stops here with BIOMETRIC_DEVICE_AUTH_NOT_ENABLE.
        if (!((KeyguardManager) mainActivity.getSystemService("keyguard")).isDeviceSecure()) {
            return ResultCode.BIOMETRIC_DEVICE_AUTH_NOT_ENABLE;
        }
        // Only BIOMETRIC_SUCCESS for strong biometrics gives OK; every other status, including
        // unknown ones, maps to BIOMETRIC_DEVICE_BIO_NOT_ENABLE.
        if (requireBiometric) {
            int i = BiometricManager.from(mainActivity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            switch (i) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    LOG.debug("biometricCheck result: success.");
                    return ResultCode.OK;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    LOG.debug("biometricCheck result: error hw unavailable.");
                    return ResultCode.BIOMETRIC_DEVICE_BIO_NOT_ENABLE;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    LOG.debug("biometricCheck result: error none enrolled.");
                    return ResultCode.BIOMETRIC_DEVICE_BIO_NOT_ENABLE;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    LOG.debug("biometricCheck result: error no hardware.");
                    return ResultCode.BIOMETRIC_DEVICE_BIO_NOT_ENABLE;
                default:
                    LOG.warn(i, "default. {}");
                    return ResultCode.BIOMETRIC_DEVICE_BIO_NOT_ENABLE;
            }
        }
        // The device-credential status is only logged: every branch returns OK, so the secure-lock
        // check above decides the result.
        int i = BiometricManager.from(mainActivity).canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        switch (i) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                LOG.debug("biometricCheck result: success.");
                return ResultCode.OK;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                LOG.debug("biometricCheck result: error hw unavailable.");
                return ResultCode.OK;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                LOG.debug("biometricCheck result: error none enrolled.");
                return ResultCode.OK;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                LOG.debug("biometricCheck result: error no hardware.");
                return ResultCode.OK;
            default:
                LOG.warn(i, "default. {}");
                return ResultCode.OK;
        }
    }
}
