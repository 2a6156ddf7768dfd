/*
 * Binds a list-item layout holding two image views to typed fields, with no data variables to
 * bind. The constructor maps the views by id into an array, clears the root tag, stores this
 * binding on the root and then calls invalidateAll to schedule a rebind. executeBindings only
 * clears the dirty flag, because nothing is set on the views. bind is the entry point for an
 * inflated view and rejects any view whose tag is not this layout's.
 */
package com.solnonia.vtlib.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.truckerpath.eldapp.R;

public class MediaRecycleListItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the ids of the two image views to slots 1 and 2 of the array that mapBindings fills;
     * slot 0 holds the root layout.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final ImageView ivDelete;
    public final ImageView ivPicture;
    private final RelativeLayout rootLayout;
    /**
     * Starts at -1 (all bits set), so hasPendingBindings already reports true before the
     * constructor's invalidateAll runs.
     */
    private long dirtyFlags = -1;

    static {
        sViewsWithIds.put(R.id.iv_picture, 1);
        sViewsWithIds.put(R.id.iv_delete, 2);
    }

    public MediaRecycleListItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // The array size of 3 covers the root plus the two id-mapped views, and the casts below
        // depend on those slot numbers.
        Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.ivDelete = (ImageView) bindings[2];
        this.ivPicture = (ImageView) bindings[1];
        this.rootLayout = (RelativeLayout) bindings[0];
        // Clears the layout tag on the root, then setRootTag attaches this binding to the root
        // view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x1 is the only dirty bit, so any non-zero value means a rebind is pending.
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Flags are read and cleared under the same lock that invalidateAll and hasPendingBindings use.
            long dirtyFlags = this.dirtyFlags;
            // Resetting to 0 makes hasPendingBindings return false until the next invalidateAll.
            this.dirtyFlags = 0;
        }
    }

    public static MediaRecycleListItemBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a view tagged with this layout's tag string passes; any other tag, including null,
        // throws before a binding is built.
        if (!"layout/media_recycle_list_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new MediaRecycleListItemBinding(bindingComponent, view);
    }
}
