/*
 * Follows one model row by id and tells a listener when its version number grows. register runs an
 * immediate check and then observes the repository URI. Each change notification repeats the check
 * against the last seen version. unregister stops the observation.
 */
package com.solnonia.hvat.database;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.provider.adapters.BaseRepository;

/*
 * Watches for changes of a model.
 */
public class ModelObserver<T extends IModel> {
    private Listener listener;
    private ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Forwards to the two-argument callback; the URI plays no part in the check.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            refresh();
        }
    };
    private ContentResolver resolver;
    private BaseRepository<T> repository;
    private long modelId;
    private long lastValue;

    public ModelObserver(ContentResolver resolver, BaseRepository<T> repository, long modelId, long lastValue, Listener listener) {
        this.resolver = resolver;
        this.repository = repository;
        this.modelId = modelId;
        this.lastValue = lastValue;
        this.listener = listener;
    }

    /**
     * The id comes from getLocalId and the starting value from getVersionNum. A null model gives
     * id 0, so register() does nothing.
     */
    public ModelObserver(ContentResolver resolver, BaseRepository<T> repository, T model, Listener listener) {
        if (model == null) {
            this.modelId = 0;
            this.lastValue = 0;
        } else {
            this.modelId = model.getLocalId();
            this.lastValue = model.getVersionNum();
        }

        this.resolver = resolver;
        this.repository = repository;
        this.listener = listener;
    }

    public void register() {
        // Ids of 0 or below, such as from a null model, neither check nor register.
        if (modelId > 0) {
            refresh();
            resolver.registerContentObserver(repository.getUri(), false, observer);
        }
    }

    public void unregister() {
        resolver.unregisterContentObserver(observer);
    }

    private void refresh() {
        // A null result means no newer version. For example, with lastValue 3 a returned 4 becomes
        // the new lastValue and is passed to the listener; a later change still at 4 returns null
        // and is ignored.
        Long newValue = repository.getNewerVersion(modelId, lastValue);

        if (newValue != null) {
            lastValue = newValue;
            if (listener != null) {
                listener.onValueChanged(modelId, lastValue);
            }
        }
    }

    public interface Listener {
        public void onValueChanged(long modelId, long newValue);
    }
}
