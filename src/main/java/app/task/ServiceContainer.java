/*
 * Groups the collaborators of a datatransport runtime: an executor, a backend registry, a work
 * scheduler, an event store and a synchronization guard. All are set once at construction in final
 * fields. The class has no behavior; callers read the public fields directly.
 */
package app.task;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import com.google.android.datatransport.runtime.TransportRuntime;

import com.google.android.datatransport.runtime.backends.BackendRegistry;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public final class ServiceContainer {

    /**
     * Named after TransportRuntime rather than this class, so records land on that logger and follow
     * its handlers and level.
     */
    public static final Logger log = Logger.getLogger(TransportRuntime.class.getName());

    public final Executor executor;

    public final BackendRegistry dataStore;

    public final WorkScheduler apiClient;

    public final EventStore database;

    public final SynchronizationGuard session;

    /**
     * Arguments are stored as given, with no null checks; the field names differ from their types,
     * so apiClient holds the WorkScheduler and database holds the EventStore.
     */
    public ServiceContainer(Executor executor, BackendRegistry dataStore, WorkScheduler apiClient,
                     EventStore database, SynchronizationGuard session) {
        this.executor = executor;
        this.dataStore = dataStore;
        this.apiClient = apiClient;
        this.database = database;
        this.session = session;
    }
}
