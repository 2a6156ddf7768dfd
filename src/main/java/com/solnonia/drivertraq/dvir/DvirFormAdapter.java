/*
 * Binds DVIR forms to list and drop-down rows that show the form name and, in selection mode, a
 * thumbnail. Thumbnails are cached in a LongSparseArray keyed by row position. A form with a
 * localId of 0 or more and at least one media item gets its first media item loaded by
 * ThumbnailLoader, which reports back through onThumbnailReady. Any other form gets a bundled
 * image matched by its name. Each bound ImageView is tagged with its row position, so a late
 * callback only paints a view that still shows that row. selectionMode is read both when a row
 * holder is built and when a row is bound.
 */
package com.solnonia.drivertraq.dvir;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LongSparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnonia.hvat.adapter.GenericArrayAdapter;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.ThumbnailLoader;

import java.util.List;

/**
 * List adapter for DVIR forms. Also loads and caches the thumbnails
 * of the forms.
 */
public class DvirFormAdapter extends GenericArrayAdapter
        implements ThumbnailLoader.OnThumbnailReadyListener {
    private LayoutInflater inflater;
    /**
     * Keys are row positions, not form or media ids, and this class only ever adds entries.
     */
    private LongSparseArray<Bitmap> thumbnailCache;
    /**
     * The holder reads this once when a row view is inflated, so changing it restyles only rows
     * inflated afterwards.
     */
    private boolean selectionMode = false;
    /**
     * Decoded once per adapter; every bind shows it first, and it is the fallback when no bundled
     * name matches.
     */
    private Bitmap defaultThumbnail;


    public DvirFormAdapter(final Context context, final List<DvirForm> objects) {
        super(context, 0, objects);
        inflater = LayoutInflater.from(context);
        thumbnailCache = new LongSparseArray<>();
        defaultThumbnail = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.default_forms_default_image);
    }

    @Override
    public Object getItem(int position) {
        // Delegates to getForm, which casts the superclass item to DvirForm.
        return getForm(position);
    }

    public List<DvirForm> getForms() {
        // Returns the superclass's objects field directly, not a copy.
        return objects;
    }

    /**
     * Returns this so the call can be chained, for example right after construction.
     */
    public DvirFormAdapter setEditMode(final boolean editMode) {
        selectionMode = editMode;
        return this;
    }

    public DvirForm getForm(final int position) {
        return (DvirForm) super.getItem(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows reuse the same layout and binding as the closed row.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final FormViewHolder holder;
        if (view == null) {
            view = inflater.inflate(AppResources.Layout.layout_form_item, parent, false);
            holder = new FormViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (FormViewHolder) view.getTag();
        }

        final DvirForm form = getForm(position);
        holder.nameView.setText(form.getName());
        // The position tag lets onThumbnailReady tell whether this ImageView still belongs to the
        // row whose bitmap arrived, since recycled views get rebound to other rows.
        holder.thumbnailView.setTag(position);
        // The default is set first so a recycled view does not keep the previous row's thumbnail
        // while a load is pending.
        holder.thumbnailView.setImageBitmap(defaultThumbnail);
        if (selectionMode) {
            // A media thumbnail is loaded only for forms with localId above -1 that have at
            // least one media item. Other forms get a bundled image matched by name.
            if ((form.getLocalId() > -1) && (form.getMedia().size() > 0)) {
                // The row position serves as both the cache key and the loader's argument.
                loadThumbnail((Media) getForm(position).getMedia().get(0), holder.thumbnailView, position);
            } else {
                loadDefaultThumbnail(form, holder.thumbnailView, position);
            }
        }

        return view;
    }

    /**
     * The names and images arrays are parallel: the name at index ii pairs with the image at ii.
     * The first case-insensitive name match is used, else defaultThumbnail. The result is cached
     * under the row position, position.
     */
    private void loadDefaultThumbnail(final DvirForm form, final ImageView view, final long position) {
        Bitmap nameThumbnail;
        Bitmap thumbnail;
        String[] fileNames;
        TypedArray thumbnailResources;
        // Both arrays are fetched before the cache check, so the TypedArray is obtained on every
        // call and recycled at the end on both branches.
        final Resources resources = inflater.getContext().getResources();
        fileNames = resources.getStringArray(AppResources.Arrays2.appBasedDefaultInspectionForms_names);
        thumbnailResources = resources.obtainTypedArray(AppResources.Arrays2.appBasedDefaultInspectionForms_images);
        thumbnail = thumbnailCache.get(position);
        if (thumbnail == null) {
            nameThumbnail = defaultThumbnail;
            for (int ii = 0; ii < fileNames.length; ii++) {
                if (fileNames[ii].equalsIgnoreCase(form.getName())) {
                    nameThumbnail = BitmapFactory.decodeResource(resources,
                            thumbnailResources.getResourceId(ii, 0));
                    break;
                }
            }
            // Example: a form whose name equals names[2], ignoring case, gets images[2] decoded
            // and stored under its row position, so a later bind of that row skips the search.
            thumbnailCache.put(position, nameThumbnail);
            view.setImageBitmap(nameThumbnail);
        } else {
            view.setImageBitmap(thumbnail);
        }
        // The TypedArray must be recycled after use; this runs on the cache-hit path too.
        thumbnailResources.recycle();
    }

    @Override
    public void onThumbnailReady(final Bitmap thumb, final Media m, final ImageView imageView) {
        // The key is the position of the row whose first media item was loaded. The first bitmap
        // stored under a key is kept, and later ones are not cached.
        long position = -1;
        // Rows are scanned in order, so if two rows share the same first media item, the earlier
        // row's position wins.
        for (int ii = 0; ii < getCount(); ii++) {
            final DvirForm form = getForm(ii);
            if ((form.getLocalId() > -1) && (form.getMedia().size() > 0)
                    && m.equals(form.getMedia().get(0))) {
                position = ii;
                break;
            }
        }
        // No current row owns this media item, so nothing is cached or painted.
        if (position < 0) {
            return;
        }
        if (thumbnailCache.get(position) == null) {
            thumbnailCache.put(position, thumb);
        }
        // The tag holds the int position set in getView, so its string form is parsed for the
        // comparison. Example: a view now tagged 3 that receives row 5's bitmap caches it under
        // key 5 but keeps showing its own image.
        if (position == Long.parseLong(imageView.getTag().toString())) {
            imageView.setImageBitmap(thumbnailCache.get(position));
        }
    }

    private void loadThumbnail(final Media media, final ImageView imageView, final long mediaId) {
        // On a miss the loader is started with the key and this adapter as listener, and
        // onThumbnailReady later caches and paints the result; on a hit the cached bitmap is shown
        // directly.
        if (thumbnailCache.get(mediaId) == null) {
            final ThumbnailLoader loader = new ThumbnailLoader(media, imageView);
            loader.execute(mediaId);
            loader.setListener(this);
        } else {
            imageView.setImageBitmap(thumbnailCache.get(mediaId));
            // loadThumbnail is only reached in selection mode, so this always makes the thumbnail
            // visible.
            imageView.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks up the row views and applies the styling once per inflated view, using selectionMode
     * as it stands at that moment.
     */
    private class FormViewHolder {
        ImageView thumbnailView;
        TextView nameView;

        public FormViewHolder(final View view) {
            thumbnailView = (ImageView) view.findViewById(AppResources.ViewIds.ivFormThumbnail);
            nameView = (TextView) view.findViewById(AppResources.ViewIds.tvFormName);

            // In selection mode the name is left-aligned with body text size and no drawable.
            // Otherwise it is right-aligned with a right-arrow drawable, 5 dp padding and a
            // different size, and the thumbnail is hidden.
            if (selectionMode) {
                nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                nameView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(AppResources.Dimens.appbase_text_size_body_2_material));
            } else {
                nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        getContext().getResources().getDrawable(AppResources.DrawableIds.button_right), null);
                nameView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(AppResources.Dimens.namee_add_codriver_size));
                nameView.setCompoundDrawablePadding(DeviceUtils.dpToPx(5));
            }
            thumbnailView.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

        }
    }
}
