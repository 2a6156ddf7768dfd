/*
 * Keeps two lists: the caller's list of every asset, and a private list of the assets shown, which
 * getCount, getItem and getPosition read. notifyDataSetChanged rebuilds the shown list from the
 * caller's list and the remembered text. The filter's publishResults stores the text and then
 * calls notifyDataSetChanged. A change made through clearAssets or addAssets appears only after
 * notifyDataSetChanged. Each row is a TextView showing only the asset's name.
 */
package com.solnonia.drivertraq.equipment.manage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.solnonia.model.IAsset;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists assets by name for spinners, auto-complete fields and lists. The list given to the
 * constructor stays the caller's: it may change it and call notifyDataSetChanged. Typed text
 * filters by the start of the name, ignoring case.
 */
public class AssetAdapter extends ArrayAdapter<IAsset> {

    /**
     * Held by reference, so clearAssets and addAssets change the caller's own list.
     */
    private final List<IAsset> assets;
    /**
     * The filtered rows that positions refer to; this list is refilled only in
     * notifyDataSetChanged.
     */
    private final List<IAsset> shown = new ArrayList<>();
    private final LayoutInflater inflater;
    private final int layout;
    private int dropDownLayout;
    /**
     * The last published filter text; null or empty shows every asset.
     */
    private CharSequence constraint;

    public AssetAdapter(Context context, int layout, List<IAsset> assets) {
        // No items are handed to ArrayAdapter, so its own storage stays empty and every read goes
        // through shown.
        super(context, layout);
        this.assets = assets;
        this.layout = layout;
        // Drop-down rows use the main layout until setDropDownLayout or setDropDownViewResource
        // changes it.
        this.dropDownLayout = layout;
        this.inflater = LayoutInflater.from(context);
        shown.addAll(assets);
    }

    public void setDropDownLayout(int dropDownLayout) {
        this.dropDownLayout = dropDownLayout;
    }

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        this.dropDownLayout = resource;
    }

    /**
     * Does not refresh the rows; call notifyDataSetChanged afterwards.
     */
    public void clearAssets() {
        assets.clear();
    }

    public void addAssets(List<IAsset> newAssets) {
        assets.addAll(newAssets);
    }

    /**
     * Shows the whole list again, as after clearing the typed text.
     */
    public void refreshDropDown() {
        constraint = null;
        notifyDataSetChanged();
    }

    /**
     * Applies the last typed text to the current list.
     */
    public void refreshFilter() {
        getFilter().filter(constraint);
    }

    @Override
    public void notifyDataSetChanged() {
        shown.clear();
        shown.addAll(matching(constraint));
        super.notifyDataSetChanged();
    }

    private List<IAsset> matching(CharSequence text) {
        // An empty text matches every asset, and the method returns a new list rather than the
        // caller's list itself.
        if (text == null || text.length() == 0) return new ArrayList<>(assets);
        List<IAsset> result = new ArrayList<>();
        String prefix = text.toString().toLowerCase();
        for (IAsset asset : assets) {
            // Matches by prefix, ignoring case: "tr" matches "Truck 12" but not "Big Truck". An
            // asset with no name never matches a non-empty text.
            if (asset.getName() != null && asset.getName().toLowerCase().startsWith(prefix)) result.add(asset);
        }
        return result;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public IAsset getItem(int position) {
        return shown.get(position);
    }

    @Override
    public int getPosition(IAsset item) {
        return shown.indexOf(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, layout);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, dropDownLayout);
    }

    private View bind(int position, View convertView, ViewGroup parent, int res) {
        // The root of the layout must be a TextView, or this cast fails.
        TextView view = (TextView) (convertView != null ? convertView : inflater.inflate(res, parent, false));
        view.setText(getItem(position).getName());
        return view;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call. performFiltering runs on a worker thread, but its
        // values are not read: publishResults recomputes the list from the stored text.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                FilterResults results = new FilterResults();
                List<IAsset> list = matching(text);
                results.values = list;
                results.count = list.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence text, FilterResults results) {
                constraint = text;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Puts the chosen asset's name into an auto-complete field.
                return ((IAsset) resultValue).getName();
            }
        };
    }
}
