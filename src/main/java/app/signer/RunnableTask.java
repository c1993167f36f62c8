package app.signer;

import android.content.Context;
import android.os.RemoteException;

/* first-commit code kept out of the compile: it needs library internals with no public API
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

import measurement.AppInstanceRequest;
import measurement.AppMeasurementCore;
import measurement.BundleSender;
import measurement.ErrorLogger;
import measurement.EventBundle;
import measurement.EventStore;
import measurement.MeasurementSession;
import measurement.ServiceRef;

import framework.EventHolder;

import menu.MenuBuilder;
import menu.MenuItemImpl;
import menu.ActionMenuPresenter;
import menu.MenuItemRequest;
import status.KeyStatusHolder;
*/

import androidx.biometric.BiometricPrompt.CryptoObject;

import java.security.Signature;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One Runnable whose kind picks the action to run; target and the first, second and third slots
 * take a different type for each kind, and a mismatch throws ClassCastException in run.
 */
public final class RunnableTask implements Runnable {
    
    /**
     * Argument order is target, first, second, third, then kind.
     */
    public RunnableTask(Object target, Object first, Object second, Object third, int kind)
    {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }
    
    @Override
    public final void run() {
        switch (kind){
            
/* first-commit code kept out of the compile: it needs library internals with no public API
            case 5:{
                BundleSender bs = ((MeasurementSession) target).service;
                MeasurementSession ms = (MeasurementSession) target;
                AppMeasurementCore amc = (AppMeasurementCore) ms.core;
                EventBundle eb = (EventBundle) first;
                String packageName = (String) second;
                com.google.android.gms.internal.measurement.K_2 fga = (com.google.android.gms.internal.measurement.K_2) third;
                byte[] rs = null;
                // The callback always receives the result, also when sending failed.
                try{
                    // With no service, the callback still receives null.
                    if(bs == null){
                        ErrorLogger elog = amc.logger;
                        AppMeasurementCore.checkReady(elog);;
                        elog.error.log("Discarding data. Failed to send event to service to bundle");
                    }
                    else{
                        try{
                            rs = bs.bundleEvent(eb, packageName);
                            // The idle timer is reset only after a successful send.
                            ms.resetIdleTimer();
                        }
                        catch(RemoteException exception){
                            ErrorLogger elog = amc.logger;
                            AppMeasurementCore.checkReady(elog);;
                            elog.error.logWithArg(exception, "Failed to send event to the service to bundle");
                        }
                    }
                }
                finally{
                    EventStore eventStore = amc.eventStore;
                    AppMeasurementCore.checkPresent(eventStore);;
                    eventStore.deliverBytes(fga, rs);
                }
                return;
            }

            case 4: {
                AppMeasurementDynamiteService amds = (AppMeasurementDynamiteService) target;
                MeasurementSession ms = amds.a.getSession();
                ms.checkOnWorkerThread();
                ms.checkInitialized();
                AppMeasurementCore amc = (AppMeasurementCore) ms.core;
                EventHolder ehr = amc.eventStore;
                AppMeasurementCore.checkPresent(ehr);
                
                Object context = ((AppMeasurementCore) ehr.core).context;
                int status = playservices.ApiAvailability.instance.checkAvailability((Context)context, 12451000);
                com.google.android.gms.internal.measurement.K_2 ga = (com.google.android.gms.internal.measurement.K_2) first;
                // Only status 0 goes on to bundle; any other status delivers an empty array
                // instead of null.
                if(status == 0){
                    // Re-queued as kind 5 with the same bundle, package name and callback, to run
                    // once connected.
                    ms.runOnConnection(new RunnableTask(ms, (EventBundle) second, (String)third, ga, 5));
                    return;
                }
                else{
                    ErrorLogger amco = amc.logger;
                    AppMeasurementCore.checkReady(amco);;
                    amco.warning.log("Not bundling data. Service unavailable or out of date");
                    EventStore eventStore = amc.eventStore;
                    AppMeasurementCore.checkPresent(eventStore);;
                    eventStore.deliverBytes(ga, new byte[0]);
                    return;
                }
            }

            case 6: {
                AppMeasurementDynamiteService amds = (AppMeasurementDynamiteService) target;
                MeasurementSession ms = amds.a.getSession();
                ms.checkOnWorkerThread();
                ms.checkInitialized();
                com.google.android.gms.internal.measurement.K_2 ga = (com.google.android.gms.internal.measurement.K_2) first;
                String s = (String) second;
                String pname = (String) third;
                // The request is built on the worker thread, and the call runs once connected.
                AppInstanceRequest ir = ms.buildRequest(false);
                ms.runOnConnection(new CallbackRunnable(ms, s, pname, ir, ga, 2));
                return;
            }

            case 3: {
                ServiceRef ref = (ServiceRef) target;
                MeasurementSession ms = ((AppMeasurementCore) ref.core).getSession();
                ms.checkOnWorkerThread();
                ms.checkInitialized();
                
                String packageName = (String) second;
                AtomicReference atomic = (AtomicReference) first;
                String app = (String) third;
                AppInstanceRequest ir = ms.buildRequest(false);
                ms.runOnConnection(new CallbackRunnable(ms, atomic, packageName, app, ir));
                return;
            }
*/

            case 2: {
                // Kinds 0, 1 and 2 start the same signing prompt and differ only in which task
                // receives SIGN_ERROR.
                try{
                    androidx.biometric.BiometricPrompt prompt = (androidx.biometric.BiometricPrompt) first;
                    androidx.biometric.BiometricPrompt.PromptInfo info = (androidx.biometric.BiometricPrompt.PromptInfo) second;
                    Signature sig = (Signature) third;
                    prompt.authenticate(info, new CryptoObject(sig));
                }
                catch(Exception e){
                    CertSelector.LOG.logError("", e);
                    ResultCode err = ResultCode.SIGN_ERROR;
                    SignPkcs1Task cb = (SignPkcs1Task) target;
                    cb.onResult(err);
                    return;
                }
                return;
            }

            case 1:{
                try{
                    androidx.biometric.BiometricPrompt con = (androidx.biometric.BiometricPrompt) first;
                    androidx.biometric.BiometricPrompt.PromptInfo pt = (androidx.biometric.BiometricPrompt.PromptInfo) second;
                    Signature sign = (Signature) third;
                    con.authenticate(pt, new CryptoObject(sign));
                }
                catch(Exception error){
                    CertSelector.LOG.logError("", error);
                    ResultCode err = ResultCode.SIGN_ERROR;
                    MakeCsrTask ms = (MakeCsrTask) target;
                    ms.onResult(err);
                }
                return;
            }

            case 0:{
                try{
                    androidx.biometric.BiometricPrompt con = (androidx.biometric.BiometricPrompt) first;
                    androidx.biometric.BiometricPrompt.PromptInfo pt = (androidx.biometric.BiometricPrompt.PromptInfo) second;
                    Signature sign = (Signature) third;
                    con.authenticate(pt, new CryptoObject(sign));
                }
                catch(Exception error){
                    CertSelector.LOG.logError("", error);
                    ResultCode err = ResultCode.SIGN_ERROR;
                    SignPkcs7Task ms = (SignPkcs7Task) target;
                    ms.onResult(err);
                }
                return;
            }

/* first-commit code kept out of the compile: it needs library internals with no public API
            default:{
                MenuItemRequest menuItemRequest = (MenuItemRequest) first;
                if (menuItemRequest != null) {
                    KeyStatusHolder keyStatusHolder = (KeyStatusHolder) target;
                    // Close the previous menu at once while the new item is opened.
                    ActionMenuPresenter actionMenuPresenter = (ActionMenuPresenter)( keyStatusHolder.target );
                    // Set only around this close, so other closes of the menu keep their normal
                    // behavior.
                    actionMenuPresenter.shouldCloseImmediately = true;
                    menuItemRequest.menu.close(false);
                    actionMenuPresenter.shouldCloseImmediately = false;
                }
    
                MenuItemImpl menuItemImpl = (MenuItemImpl) second;
                // Disabled items and items without a submenu do nothing beyond the close above.
                if (!( menuItemImpl.isEnabled() )) {
                    return;
                }
    
                if (!( menuItemImpl.hasSubMenu() )) {
                    return;
                }
    
                MenuBuilder menuBuilder = (MenuBuilder) third;
                menuBuilder.performItemAction(menuItemImpl, null, 4);
                return;
            }
*/
        }
    }
    
    /**
     * Assigned once in the constructor and never changed.
     */
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;
}
