package app.signer;

/* first-commit code kept out of the compile: it needs library internals with no public API
import android.animation.ValueAnimator;
*/
/* first-commit code kept out of the compile: it needs library internals with no public API
import android.app.job.JobParameters;
import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
*/
import androidx.biometric.BiometricPrompt;

/* first-commit code kept out of the compile: it needs library internals with no public API
import androidx.biometric.u_2;
import androidx.biometric.v_2;
*/
/* first-commit code kept out of the compile: it needs library internals with no public API
import com.google.android.gms.internal.measurement.I0_2;
import com.google.android.gms.internal.measurement.e1_2;
*/
/* first-commit code kept out of the compile: it needs library internals with no public API
import analytics.AnalyticsContext;
import analytics.AnalyticsCore;
import analytics.AnalyticsHost;
import analytics.AnalyticsStorage;
import analytics.AnalyticsUtils;
import analytics.AppInstanceRequest;
import analytics.AppLogger;
import analytics.ConditionalProperty;
import analytics.ConfigStore;
import analytics.ConsentManager;
import analytics.ConsentType;
import analytics.Event;
import analytics.EventNames;
import analytics.EventParams;
import analytics.FetchResultTask;
import analytics.InstanceIdCache;
import analytics.JobCallback;
import analytics.MeasurementServiceApi;
import analytics.NetworkFetcher;
*/
/* first-commit code kept out of the compile: it needs library internals with no public API
import analytics.SafeValue;
import analytics.ServiceConnector;
import analytics.UserAttribute;
import analytics.WorkerThread;
*/
/* first-commit code kept out of the compile: it needs library internals with no public API
import collection.LookupMap;
*/
/* first-commit code kept out of the compile: it needs library internals with no public API
import logging.LogChannel;
import net.FetchCallback;
*/
/* first-commit code kept out of the compile: it needs library internals with no public API
import plugin.StringPair;
import runnables.IndexedRunnable;
import ui.Transitions;
import util.Checks;
import view.AnimationCallback;
import view.ViewAnimations;
*/
/* first-commit code kept out of the compile: it needs library internals with no public API
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
*/
import app.common.Reporter;
import app.common.Result;

/**
 * One Runnable that does a different job per kind. The meaning of target, arg and extra depends on
 * kind, so each case casts them to the types its constructor stored.
 */
public final class TaskRunner implements Runnable {
    /** The kind that hands a result to a reporter (ConfirmDialogHelper.report). */
    public static final int KIND_REPORT = 18;
    public final int kind;
    public Object target;
    public Object arg;
    public Object extra;

    /**
     * Kind 5: the view is prepared with the animation before the animator starts.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    public TaskRunner(View view, AnimationCallback callback, e1_2 animation, ValueAnimator animator) {
        this.kind = 5;
        this.target = view;
        this.arg = animation;
        this.extra = animator;
    }
*/

    /**
     * Takes the values in the order (extra, target, arg). The boolean overload below takes
     * (target, arg, extra), so swapping constructors silently misassigns every field.
     */
    public TaskRunner(Object extra, Object target, Object arg, int kind) {
        this.kind = kind;
        this.extra = extra;
        this.target = target;
        this.arg = arg;
    }

    /**
     * The boolean only selects this field order; its value is never read.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
     * Kind 12. The app id must be non-empty but is not kept; only the URL, the callback and the
     * fetcher that owns the worker thread are stored.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    public TaskRunner(NetworkFetcher fetcher, String appId, URL url, FetchCallback callback) {
        this.kind = 12;
        this.arg = fetcher;
        Checks.notEmpty(appId);
        this.target = url;
        this.extra = callback;
    }

*/
    /**
*/
    public TaskRunner(Object target, Object arg, Object extra, int kind, boolean unused) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.extra = extra;
    }

    /**
     * Kind 4 with all three fields null. The caller must set target, arg and extra before this
     * runs, or case 4 fails on the casts.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    public TaskRunner() {
        this.kind = 4;
    }

*/
    /**
     * Logs first, then tells the service the job is finished with the JobParameters from extra.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    private final void reportJobFinished() {
        ComponentAdapter adapter = (ComponentAdapter) this.target;
        ((AppLogger) this.arg).verbose.log("AppMeasurementJobService processed last upload request.");
        ((JobCallback) (Service) adapter.target).onJobFinished((JobParameters) this.extra);
    }

    private final void logErrorEvent() {
        ComponentAdapter adapter = (ComponentAdapter) this.extra;
        AnalyticsUtils utils = ((AnalyticsCore) adapter.target).getUtils();
        AnalyticsCore core = (AnalyticsCore) adapter.target;
        // getClass here only makes a null clock throw before the timestamp is taken.
        core.getClock().getClass();
        long currentTimeMillis = System.currentTimeMillis();
        // The error event uses origin "auto" and the current wall-clock time, and is processed for
        // the app id held in target.
        Event event = utils.createEvent("_err", (Bundle) this.arg, "auto", currentTimeMillis, false);
        Checks.notNull(event);
        core.processEvent(event, (String) this.target);
    }

*/
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Kinds 0 to 3 differ only in the callback type and the status reported on
                // failure. Kind 1 reports ERROR, the others SIGN_ERROR.
                try {
/* first-commit code kept out of the compile: it needs library internals with no public API
                    ((v_2) this.target).b((u_2) this.arg, null);
*/
                    ((BiometricPrompt) this.target).authenticate((BiometricPrompt.PromptInfo) this.arg);
                } catch (Exception e) {
/* first-commit code kept out of the compile: it needs library internals with no public API
                    SignStatus status = SignStatus.SIGN_ERROR;
*/
                    SignTask.LOG.error("", e);
                    ResultCode status = ResultCode.SIGN_ERROR;
                    ((SignTask) this.extra).fail(status);
                }
                return;
            case 1:
                try {
/* first-commit code kept out of the compile: it needs library internals with no public API
                    ((v_2) this.target).b((u_2) this.arg, null);
*/
                    ((BiometricPrompt) this.target).authenticate((BiometricPrompt.PromptInfo) this.arg);
                } catch (Exception e) {
/* first-commit code kept out of the compile: it needs library internals with no public API
                    SignStatus status = SignStatus.ERROR;
*/
                    SignTask.LOG.error("", e);
                    ResultCode status = ResultCode.ERROR;
                    ((SignTask) this.extra).fail(status);
                }
                return;
            case 2:
                try {
/* first-commit code kept out of the compile: it needs library internals with no public API
                    ((v_2) this.target).b((u_2) this.arg, null);
*/
                    ((BiometricPrompt) this.target).authenticate((BiometricPrompt.PromptInfo) this.arg);
                } catch (Exception e) {
/* first-commit code kept out of the compile: it needs library internals with no public API
                    SignStatus status = SignStatus.SIGN_ERROR;
*/
                    SignTask.LOG.error("", e);
                    ResultCode status = ResultCode.SIGN_ERROR;
                    ((SignTask) this.extra).fail(status);
                }
                return;
            case 3:
                try {
/* first-commit code kept out of the compile: it needs library internals with no public API
                    ((v_2) this.target).b((u_2) this.arg, null);
*/
                    ((BiometricPrompt) this.target).authenticate((BiometricPrompt.PromptInfo) this.arg);
                } catch (Exception e) {
/* first-commit code kept out of the compile: it needs library internals with no public API
                    SignStatus status = SignStatus.SIGN_ERROR;
*/
                    SignTask.LOG.error("", e);
                    ResultCode status = ResultCode.SIGN_ERROR;
                    ((SignTask) this.extra).fail(status);
                }
/* first-commit code kept out of the compile: it needs library internals with no public API
                return;
            case 4:
                {
                    Object o = null;
                    // Any exception is swallowed, so the consumer receives null when the task
                    // fails.
                    try {
                        o = ((ResultTask) this.target).call();
                    } catch (Exception e) {
                    }
                    // The result is delivered on the Handler's thread, not on the thread that ran
                    // the task.
                    ResultConsumer consumer = (ResultConsumer) this.arg;
                    IndexedRunnable runnable = new IndexedRunnable(consumer, 3, o);
                    ((Handler) this.extra).post(runnable);
                    return;
                }
            case 5:
                {
                    e1_2 animation = (e1_2) this.arg;
                    ViewAnimations.prepare((View) this.target, animation);
                    ((ValueAnimator) this.extra).start();
                    return;
                }
            case 6:
                Transitions.swap(((Transitions) this.extra).scene, (View) this.target, (View) this.arg);
                return;
            case 7:
                {
                    AnalyticsStorage storage = ((AnalyticsContext) this.target).core.storage;
                    AnalyticsCore.checkInit(storage);
                    storage.checkOnWorker();
                    storage.checkReady();
                    String appId = (String) this.arg;
                    Checks.notEmpty(appId);
                    Checks.notEmpty("dep");
                    TextUtils.isEmpty("");
                    Bundle defaults = (Bundle) this.extra;
                    AnalyticsHost host = (AnalyticsHost) storage.owner;
                    EventParams params;
                    // A null or empty defaults bundle still writes a row, holding an empty
                    // parameter set.
                    if (defaults != null && !defaults.isEmpty()) {
                        // The bundle is copied so that removing names and rewriting values never
                        // changes the caller's bundle.
                        Bundle bundle = new Bundle(defaults);
                        Iterator<String> iterator = bundle.keySet().iterator();
                        while (iterator.hasNext()) {
                            String name = iterator.next();
                            // Removing through the key-set iterator drops the entry from the copy
                            // without a ConcurrentModificationException.
                            if (name == null) {
                                AppLogger logger = host.logger;
                                AnalyticsHost.checkActive(logger);
                                logger.error.log("Param name can't be null");
                                iterator.remove();
                                continue;
                            }
                            AnalyticsUtils utils = host.utils;
                            AnalyticsHost.checkReady(utils);
                            Object value = utils.normalizeValue(bundle.get(name), name);
                            // A value that normalizes to null is dropped with a warning instead of
                            // being stored.
                            if (value == null) {
                                AppLogger logger = host.logger;
                                AnalyticsHost.checkActive(logger);
                                String paramName = host.formatter.formatParam(name);
                                logger.warning.logValue(paramName, "Param value can't be null");
                                iterator.remove();
                                continue;
                            }
                            AnalyticsUtils putUtils = host.utils;
                            AnalyticsHost.checkReady(putUtils);
                            // The normalized value replaces the original under the same name.
                            putUtils.putValue(bundle, name, value);
                        }
                        params = new EventParams(bundle);
                    } else {
                        Bundle bundle = new Bundle();
                        params = new EventParams(bundle);
                    }
                    ProtoConverter converter = storage.core.converter;
                    AnalyticsCore.checkInit(converter);
                    com.google.android.gms.internal.measurement.E0_2 builder = com.google.android.gms.internal.measurement.F0_2.p();
                    if (builder.c) {
                        builder.f();
                        builder.c = false;
                    }
                    com.google.android.gms.internal.measurement.F0_2.A(0L,
                            (com.google.android.gms.internal.measurement.F0_2) builder.b);
                    BaseBundle values = params.bundle;
                    for (String key : values.keySet()) {
                        com.google.android.gms.internal.measurement.H0 param = I0_2.p();
                        param.h(key);
                        Object value = values.get(key);
                        Checks.notNull(value);
                        converter.setParamValue(param, value);
                        builder.i(param);
                    }
                    // The log line reports the serialized size, not the number of parameters.
                    byte[] data = ((com.google.android.gms.internal.measurement.F0_2) builder.d()).b();
                    AppLogger logger = host.logger;
                    AnalyticsHost.checkActive(logger);
                    String formattedId = host.formatter.format(appId);
                    Integer size = data.length;
                    logger.verbose.logValues("Saving default event parameters, appId, data size", formattedId, size);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("app_id", appId);
                    contentValues.put("parameters", data);
                    try {
                        // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE, so a
                        // conflicting row is replaced. -1 means the insert failed.
                        if (storage.getDatabase().insertWithOnConflict("default_event_params", null, contentValues, 5) == -1L) {
                            AnalyticsHost.checkActive(logger);
                            logger.error.logValue(AppLogger.safe(appId), "Failed to insert default event parameters (got -1). appId");
                        }
                    } catch (SQLiteException e) {
                        // Storage errors are logged and swallowed, so the caller is not told the
                        // save failed.
                        AnalyticsHost.checkActive(logger);
                        SafeValue safeId = AppLogger.safe(appId);
                        logger.error.logValues("Error storing default event parameters. appId", safeId, e);
                    }
                    return;
                }
            case 8:
                {
                    AnalyticsContext context = (AnalyticsContext) this.extra;
                    context.core.ensureReady();
                    ConditionalProperty property = (ConditionalProperty) this.target;
                    Object value = property.attribute.getValue();
                    AnalyticsCore core = context.core;
                    AppInstanceRequest request = (AppInstanceRequest) this.arg;
                    // A null attribute value means delete the conditional property; any other
                    // value stores it.
                    if (value == null) {
                        core.removeConditional(property, request);
                    } else {
                        core.storeConditional(property, request);
                    }
                    return;
                }
            case 9:
                {
                    AnalyticsContext context = (AnalyticsContext) this.extra;
                    context.getClass();
                    Event event = (Event) this.target;
                    // This checks the name before any rename. eventName below is read after it, so
                    // later logs and the EES lookup see "_cmpx".
                    boolean isCampaign = "_cmp".equals(event.name);
                    AnalyticsCore core = context.core;
                    if (isCampaign) {
                        EventParams params = event.params;
                        if (params != null) {
                            BaseBundle bundle = params.bundle;
                            if (bundle.size() != 0) {
                                String source = bundle.getString("_cis");
                                // A campaign event from either referrer source is logged as
                                // filtered and kept under the name "_cmpx". Its params, origin and
                                // timestamp are unchanged.
                                if ("referrer broadcast".equals(source) || "referrer API".equals(source)) {
                                    AppLogger logger = core.getLogger();
                                    String description = event.toString();
                                    logger.debug.logValue(description, "Event has been filtered ");
                                    String origin = event.origin;
                                    long timestamp = event.timestamp;
                                    EventParams eventParams = event.params;
                                    event = new Event("_cmpx", eventParams, origin, timestamp);
                                }
                            }
                        }
                    }
                    String eventName = event.name;
                    ConfigStore configStore = core.configStore;
                    ProtoConverter converter = core.converter;
                    AnalyticsCore.checkInit(configStore);
                    AppInstanceRequest request = (AppInstanceRequest) this.arg;
                    String packageName = request.packageName;
                    // EES runs only when the package name is non-empty and its config has a
                    // non-zero count. Otherwise the event goes on unchanged.
                    if (!TextUtils.isEmpty(packageName)) {
                        LookupMap configs = configStore.eesConfigs;
                        com.google.android.gms.internal.measurement.F_2 evaluator = null;
                        com.google.android.gms.internal.measurement.w0_2 config = (com.google.android.gms.internal.measurement.w0_2) configs.getOrDefault(packageName,
                                null);
                        if (config != null && config.l() != 0) {
                            LogChannel verbose = core.getLogger().verbose;
                            String appPackage = request.packageName;
                            verbose.logValue(appPackage, "EES config found for");
                            ConfigStore store = core.configStore;
                            AnalyticsCore.checkInit(store);
                            if (!TextUtils.isEmpty(appPackage)) {
                                evaluator = (com.google.android.gms.internal.measurement.F_2) store.evaluators.lookup(appPackage);
                            }
                            if (evaluator != null) {
                                com.google.android.gms.internal.measurement.c_2 evaluation;
                                evaluated: {
                                    try {
                                        evaluation = evaluator.c;
                                        AnalyticsCore.checkInit(converter);
                                        HashMap map = ProtoConverter.toMap(event.params.copyBundle(), true);
                                        // The evaluator sees the public name when a mapping exists
                                        // and the internal name otherwise.
                                        String publicName = EventNames.translate(EventNames.internalNames, eventName, EventNames.publicNames);
                                        String name = publicName == null ? eventName : publicName;
                                        long timestamp = event.timestamp;
                                        // Only a true result counts as applied. A false result or
                                        // an X_2 error falls through to handle the event
                                        // unchanged.
                                        if (evaluator.b(new com.google.android.gms.internal.measurement.b(name, timestamp, map))) {
                                            break evaluated;
                                        }
                                    } catch (com.google.android.gms.internal.measurement.X_2 e) {
                                        AppLogger logger = core.getLogger();
                                        String appId = request.appId;
                                        logger.error.logValues("EES error. appId, eventName", appId, eventName);
                                    }
                                    // On every path the event, edited or not, is handled exactly
                                    // once.
                                    core.getLogger().verbose.logValue(eventName, "EES was not applied to event");
                                    context.handleEvent(event, request);
                                    return;
                                }
                                // the evaluator may have rewritten the event and created new ones
                                if (!evaluation.b.equals(evaluation.a)) {
                                    core.getLogger().verbose.logValue(eventName, "EES edited event");
                                    AnalyticsCore.checkInit(converter);
                                    context.handleEvent(ProtoConverter.toEvent(evaluation.b), request);
                                } else {
                                    context.handleEvent(event, request);
                                }
                                // Created events are handled after the main event, in list order,
                                // with the same request.
                                if (!evaluation.c.isEmpty()) {
                                    ArrayList created = evaluation.c;
                                    int size = created.size();
                                    int index = 0;
                                    while (index < size) {
                                        Object item = created.get(index);
                                        index++;
                                        com.google.android.gms.internal.measurement.b createdEvent = (com.google.android.gms.internal.measurement.b) item;
                                        AppLogger logger = core.getLogger();
                                        String createdName = createdEvent.a;
                                        logger.verbose.logValue(createdName, "EES logging created event");
                                        AnalyticsCore.checkInit(converter);
                                        context.handleEvent(ProtoConverter.toEvent(createdEvent), request);
                                    }
                                }
                                return;
                            }
                            // A config without a loaded evaluator also passes the event through
                            // unchanged.
                            core.getLogger().verbose.logValue(appPackage, "EES not loaded for");
                            context.handleEvent(event, request);
                            return;
                        }
                    }
                    context.handleEvent(event, request);
                    return;
                }
            case 10:
                {
                    AnalyticsContext context = (AnalyticsContext) this.extra;
                    context.core.ensureReady();
                    Event event = (Event) this.target;
                    String appId = (String) this.arg;
                    context.core.processEvent(event, appId);
                    return;
                }
            case 11:
                {
                    AnalyticsContext context = (AnalyticsContext) this.extra;
                    context.core.ensureReady();
                    UserAttribute attribute = (UserAttribute) this.target;
                    Object value = attribute.getValue();
                    AnalyticsCore core = context.core;
                    AppInstanceRequest request = (AppInstanceRequest) this.arg;
                    // As in kind 8, a null value removes the user property instead of storing it.
                    if (value == null) {
                        core.removeUserProperty(attribute, request);
                    } else {
                        core.storeUserProperty(attribute, request);
                    }
                    return;
                }
            case 12:
                {
                    Component fetcher = (NetworkFetcher) this.arg;
                    AnalyticsHost host = (AnalyticsHost) fetcher.owner;
                    AnalyticsHost config = (AnalyticsHost) fetcher.owner;
                    WorkerThread worker = host.worker;
                    AnalyticsHost.checkActive(worker);
                    worker.checkOnWorker();
                    HttpURLConnection connection;
                    try {
                        // Runs on the fetcher's worker thread; checkOnWorker above fails on any
                        // other thread.
                        URLConnection urlConnection = ((URL) this.target).openConnection();
                        // A non-HTTP URL (for example a file URL) is turned into an IOException,
                        // so it reports response code 0 with no body.
                        if (!(urlConnection instanceof HttpURLConnection)) {
                            throw new IOException("Failed to obtain HTTP connection");
                        }
                        connection = (HttpURLConnection) urlConnection;
                        connection.setDefaultUseCaches(false);
                        config.getClass();
                        // Both timeouts are in milliseconds: 60000 is 60 s to connect, 61000 is 61
                        // s between reads.
                        connection.setConnectTimeout(60000);
                        config.getClass();
                        connection.setReadTimeout(61000);
                        // Redirects are not followed, so a 3xx status reaches the callback as the
                        // response code.
                        connection.setInstanceFollowRedirects(false);
                        connection.setDoInput(true);
                    } catch (IOException e) {
                        // a failed setup reports without a response code or headers
                        onHttpResult(0, e, null, null);
                        return;
                    } catch (Throwable t) {
                        // An unexpected error still reports code 0 once before being rethrown.
                        onHttpResult(0, null, null, null);
                        throw t;
                    }
                    // Stays 0 and null if the failure comes before the status line or headers are
                    // read.
                    int responseCode = 0;
                    Map<String, List<String>> headers = null;
                    byte[] body;
                    try {
                        responseCode = connection.getResponseCode();
                        headers = connection.getHeaderFields();
                        InputStream input = null;
                        try {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            // HttpURLConnection throws here for status codes of 400 and above, so
                            // an error response is reported through the IOException path with its
                            // code and headers but no body.
                            input = connection.getInputStream();
                            byte[] buffer = new byte[1024];
                            while (true) {
                                int read = input.read(buffer);
                                // read returns -1 at end of stream. It returns 0 only for an empty
                                // buffer, which cannot happen with 1024 bytes.
                                if (read <= 0) {
                                    break;
                                }
                                output.write(buffer, 0, read);
                            }
                            body = output.toByteArray();
                        } finally {
                            if (input != null) {
                                input.close();
                            }
                        }
                    } catch (IOException e) {
                        // Every exit disconnects before reporting, so the callback never sees a
                        // live connection.
                        connection.disconnect();
                        onHttpResult(responseCode, e, null, headers);
                        return;
                    } catch (Throwable t) {
                        // The partial code and headers are reported before the unexpected error is
                        // rethrown.
                        connection.disconnect();
                        onHttpResult(responseCode, null, null, headers);
                        throw t;
                    }
                    connection.disconnect();
                    onHttpResult(responseCode, null, body, headers);
                    return;
                }
            case 13:
                {
                    AtomicReference lock = (AtomicReference) this.target;
                    // notify in the finally block needs this monitor, so the whole body stays
                    // inside the synchronized block. Calling notify without it would throw
                    // IllegalMonitorStateException.
                    synchronized (lock) {
                        try {
                            ConsentManager prefs = ((AnalyticsHost) ((ServiceConnector) this.extra).owner).prefs;
                            AnalyticsHost.checkReady(prefs);
                            // Without analytics storage consent, the in-memory and saved ids are
                            // both cleared and the reference is set to null.
                            if (prefs.getConsent().isGranted(ConsentType.ANALYTICS_STORAGE)) {
                                ServiceConnector connector = (ServiceConnector) this.extra;
                                MeasurementServiceApi service = connector.service;
                                // With no bound service the reference keeps its previous value,
                                // and the waiter is still woken.
                                if (service == null) {
                                    AppLogger logger = ((AnalyticsHost) connector.owner).logger;
                                    AnalyticsHost.checkActive(logger);
                                    logger.error.log("Failed to get app instance id");
                                } else {
                                    AppInstanceRequest request = (AppInstanceRequest) this.arg;
                                    ((AtomicReference) this.target).set(service.getAppInstanceId(request));
                                    // The id is cached and saved only when non-null. markActive
                                    // runs even when the service returned null.
                                    String instanceId = (String) ((AtomicReference) this.target).get();
                                    if (instanceId != null) {
                                        InstanceIdCache identity = ((AnalyticsHost) ((ServiceConnector) this.extra).owner).identity;
                                        AnalyticsHost.checkModule(identity);
                                        identity.cachedId.set(instanceId);
                                        ConsentManager store = ((AnalyticsHost) ((ServiceConnector) this.extra).owner).prefs;
                                        AnalyticsHost.checkReady(store);
                                        store.appInstanceId.save(instanceId);
                                    }
                                    ((ServiceConnector) this.extra).markActive();
                                }
                            } else {
                                AppLogger logger = ((AnalyticsHost) ((ServiceConnector) this.extra).owner).logger;
                                AnalyticsHost.checkActive(logger);
                                logger.info.log("Analytics storage consent denied; will not get app instance id");
                                InstanceIdCache identity = ((AnalyticsHost) ((ServiceConnector) this.extra).owner).identity;
                                AnalyticsHost.checkModule(identity);
                                identity.cachedId.set(null);
                                ConsentManager store = ((AnalyticsHost) ((ServiceConnector) this.extra).owner).prefs;
                                AnalyticsHost.checkReady(store);
                                store.appInstanceId.save(null);
                                ((AtomicReference) this.target).set(null);
                            }
                        } catch (RemoteException e) {
                            AppLogger logger = ((AnalyticsHost) ((ServiceConnector) this.extra).owner).logger;
                            AnalyticsHost.checkActive(logger);
                            logger.error.logValue(e, "Failed to get app instance id");
                        } finally {
                            // wake up the thread waiting for the instance id
                            ((AtomicReference) this.target).notify();
                        }
                    }
                    return;
                }
            case 14:
                {
                    AppInstanceRequest request = (AppInstanceRequest) this.target;
                    com.google.android.gms.internal.measurement.K_2 receiver = (com.google.android.gms.internal.measurement.K_2) this.arg;
                    ServiceConnector connector = (ServiceConnector) this.extra;
                    AnalyticsHost host = (AnalyticsHost) connector.owner;
                    // Stays null on denied consent, a missing service or a RemoteException. The
                    // finally block sends whatever it holds, so the receiver always gets exactly
                    // one answer.
                    String instanceId = null;
                    try {
                        ConsentManager prefs = host.prefs;
                        AnalyticsHost.checkReady(prefs);
                        if (!prefs.getConsent().isGranted(ConsentType.ANALYTICS_STORAGE)) {
                            AppLogger logger = host.logger;
                            AnalyticsHost.checkActive(logger);
                            logger.info.log("Analytics storage consent denied; will not get app instance id");
                            InstanceIdCache identity = host.identity;
                            AnalyticsHost.checkModule(identity);
                            identity.cachedId.set(null);
                            ConsentManager store = host.prefs;
                            AnalyticsHost.checkReady(store);
                            store.appInstanceId.save(null);
                        } else {
                            MeasurementServiceApi service = connector.service;
                            if (service == null) {
                                AppLogger logger = host.logger;
                                AnalyticsHost.checkActive(logger);
                                logger.error.log("Failed to get app instance id");
                            } else {
                                instanceId = service.getAppInstanceId(request);
                                if (instanceId != null) {
                                    InstanceIdCache identity = host.identity;
                                    AnalyticsHost.checkModule(identity);
                                    identity.cachedId.set(instanceId);
                                    ConsentManager store = host.prefs;
                                    AnalyticsHost.checkReady(store);
                                    store.appInstanceId.save(instanceId);
                                }
                                connector.markActive();
                            }
                        }
                    } catch (RemoteException e) {
                        AppLogger logger = host.logger;
                        AnalyticsHost.checkActive(logger);
                        logger.error.logValue(e, "Failed to get app instance id");
                    } finally {
                        // Runs even after a RemoteException, so the receiver gets null instead of
                        // waiting forever.
                        AnalyticsUtils utils = host.utils;
                        AnalyticsHost.checkReady(utils);
                        utils.sendResult(instanceId, receiver);
                    }
                    return;
                }
            case 15:
                {
                    AppInstanceRequest request = (AppInstanceRequest) this.target;
                    ServiceConnector connector = (ServiceConnector) this.extra;
                    MeasurementServiceApi service = connector.service;
                    AnalyticsHost host = (AnalyticsHost) connector.owner;
                    // With no bound service the parameters are only logged as failed, not queued.
                    if (service == null) {
                        AppLogger logger = host.logger;
                        AnalyticsHost.checkActive(logger);
                        logger.error.log("Failed to send default event parameters to service");
                    } else {
                        try {
                            service.setDefaultEventParameters((Bundle) this.arg, request);
                        } catch (RemoteException e) {
                            AppLogger logger = host.logger;
                            AnalyticsHost.checkActive(logger);
                            logger.error.logValue(e, "Failed to send default event parameters to service");
                        }
                    }
                    return;
                }
            case 16:
                reportJobFinished();
                return;
            case 17:
                logErrorEvent();
*/
                return;
            // Every kind not listed above, including negative ones, is treated as a report call.
            default:
                {
                    Result pair = (Result) this.arg;
                    String first = pair.getCode();
                    String second = pair.getMessage();
                    Object value = this.extra;
                    ((Reporter) this.target).report(value, first, second);
                    return;
                }
        }
    }

    /**
     * The result is posted to the worker thread, so the callback runs there, not on the thread
     * that did the fetch. The body is null on any failure.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    public void onHttpResult(int i, IOException e1, byte[] bytes, Map extra) {
        WorkerThread worker = ((AnalyticsHost) ((NetworkFetcher) this.arg).owner).worker;
        AnalyticsHost.checkActive(worker);
        worker.post(new FetchResultTask(this, i, e1, bytes, extra));
    }
*/
}
