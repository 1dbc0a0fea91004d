package io.toro.martini.gloop.http;

import io.toro.gloop.object.property.GloopModel;

/**
 * Tracking metadata of a request.
 */
public final class Trackable {

    private final Object internalId;
    private final Object trackingScope;

    private Trackable(Object internalId, Object trackingScope) {
        this.internalId = internalId;
        this.trackingScope = trackingScope;
    }

    /**
     * Reads {@code internalId} and {@code trackingScope}; gives null for a null model.
     */
    public static Trackable fromModel(GloopModel model) {
        if (model == null) return null;
        return new Trackable(model.getProperty("internalId"), model.getProperty("trackingScope"));
    }

    public Object getInternalId() {
        return internalId;
    }

    public Object getTrackingScope() {
        return trackingScope;
    }
}
