package com.solnonia.model.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The models added, updated and deleted by one save or sync, handed to the listeners that keep
 * the in-memory state (HOS container, sessions) in step with storage.
 */
public class ModelChanges<T> {

    private final List<T> added;
    private final List<T> updated;
    private final List<T> deleted;

    private ModelChanges(Builder<T> builder) {
        added = Collections.unmodifiableList(new ArrayList<T>(builder.added));
        updated = Collections.unmodifiableList(new ArrayList<T>(builder.updated));
        deleted = Collections.unmodifiableList(new ArrayList<T>(builder.deleted));
    }

    public List<T> getAdded() {
        return added;
    }

    public List<T> getUpdated() {
        return updated;
    }

    public List<T> getDeleted() {
        return deleted;
    }

    public boolean hasChanges() {
        return !added.isEmpty() || !updated.isEmpty() || !deleted.isEmpty();
    }

    /**
     * Collects changes in the order they are made; build() copies them, so one builder can go on
     * collecting after a build.
     */
    public static class Builder<T> {
        private final List<T> added = new ArrayList<T>();
        private final List<T> updated = new ArrayList<T>();
        private final List<T> deleted = new ArrayList<T>();

        public Builder<T> addCreated(T model) {
            added.add(model);
            return this;
        }

        public Builder<T> addUpdated(T model) {
            updated.add(model);
            return this;
        }

        public Builder<T> addDeleted(T model) {
            deleted.add(model);
            return this;
        }

        public ModelChanges<T> build() {
            return new ModelChanges<T>(this);
        }
    }
}
