package app.task;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import app.runtime.LoggingHost;

import app.store.DataStore;

import app.api.ApiClient;

import app.db.Database;

import app.session.Session;

/**
 * Holds the shared services; every field is final and set once in the constructor, so a container
 * never changes which instances it hands out.
 */
public final class ServiceContainer implements Component {

    /**
     * Named after LoggingHost rather than this class, so records land on that logger and follow
     * its handlers and level.
     */
    public static final Logger log = Logger.getLogger(LoggingHost.class.getName());

    public final Executor executor;

    public final DataStore dataStore;

    public final ApiClient apiClient;

    public final Database database;

    public final Session session;

    public ServiceContainer(Executor executor, DataStore dataStore, ApiClient apiClient,
                     Database database, Session session) {
        this.executor = executor;
        this.dataStore = dataStore;
        this.apiClient = apiClient;
        this.database = database;
        this.session = session;
    }
}
