/*
 * Supplies DocumentType entries to a view such as a spinner, showing each type's label in a single
 * TextView row. getView and getDropDownView both go through bindView, which reuses or inflates a
 * row and fills it. The closed view uses the resource given at construction and is right-aligned.
 * Drop-down rows use dropDownResource, which starts out equal to that resource and can be changed
 * with setDropDownResource.
 */
package com.solnonia.drivertraq.driver_documents;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnonia.vtlib.model.impl.DocumentType;

import java.util.List;

public class DocumentTypeAdapter extends BaseAdapter {

    private Context context;
    private List<DocumentType> documents;
    private int dropDownResource;
    private int viewResource;

    @Override
    public Object getItem(int i) {
        return getDocumentType(i);
    }

    public DocumentTypeAdapter(Context context, int resource, List<DocumentType> documents) {
        this.documents = documents;
        this.context = context;
        this.dropDownResource = resource;
        this.viewResource = resource;
    }

    /**
     * Only drop-down rows inflated after this call use the new layout; a reused convertView keeps
     * the layout it was inflated with.
     */
    public void setDropDownResource(int resource) {
        dropDownResource = resource;
    }

    @Override
    public int getCount() {
        return documents.size();
    }

    public DocumentType getDocumentType(int index) {
        return documents.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, viewResource, true);
    }

    /**
     * The layout resource must have a TextView as its root, because the reused or inflated view is
     * cast to TextView. A null item leaves the text the row already had.
     */
    private View bindView(int position, View convertView, ViewGroup parent, int layoutResource, boolean rightAligned) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layoutResource, parent, false);
        }

        DocumentType item = getDocumentType(position);
        TextView text = (TextView) convertView;

        if (item != null) {
            text.setText(item.getLabel());
        }

        if (rightAligned) {
            text.setGravity(Gravity.RIGHT);
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, dropDownResource, false);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
