package app.twid;

import app.signer.PendingNavigation;

import android.content.Context;

import core.TwidComponent;

import logging.Logger2;
import logging.LoggerFactory;

public abstract class TwidComponentHolder {

    public static TwidComponent component;
    public static final Logger2 log = LoggerFactory.forClass(TwidComponentHolder.class);

    public static synchronized void init(Context context) {
        setup(context);
    }

    public static synchronized void setup(Context context) {
        if (component != null) {
            log.warn("already initialized");
            return;
        }

        ComponentAdapter adapter = new ComponentAdapter(0);
        adapter.target = context;

        component = createComponent(adapter);
        log.info("setup static component with current locale");
    }

    public static synchronized TwidComponent createComponent(ComponentAdapter adapter) {
        log.info("initiate twid core component");

        PendingNavigation navigation = new PendingNavigation(25);
        navigation.source = adapter;
        return navigation.build();
    }
}
