/*
 * Feeds a ListView with FMCSA response errors, one row per list entry. getView inflates the given
 * row layout when no view is recycled, then looks up its card and two text views. It colors the
 * card by validation status and shows the status name and the error message.
 */
package com.solnonia.drivertraq.elddatatransfer;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnonia.model.impl.FmcsaResponseModel;
import com.solnonia.vtlib.AppResources;

import java.util.List;

public class FmcsaErrorListAdapter extends BaseAdapter {

    /**
     * Color resource ids indexed by status: 0 for Error, 1 for Warning and 2 for any other status.
     * getView resolves them to colors.
     */
    private int[] statusColor = new int[] {
            AppResources.ColorIds.time_remaining_material_red,
            AppResources.ColorIds.time_remaining_material_amber,
            AppResources.ColorIds.gray44
    };

    private Context context;
    private int resource;
    private List<FmcsaResponseModel.Error> fmcsaErrorList;

    /**
     * The list is kept by reference, so getCount and getError read its current contents on each
     * call.
     */
    FmcsaErrorListAdapter(Context context, int resource, List<FmcsaResponseModel.Error> fmcsaErrorList) {
        this.resource = resource;
        this.context = context;
        this.fmcsaErrorList = fmcsaErrorList;
    }

    @Override
    public int getCount() {
        return fmcsaErrorList.size();
    }

    @Override
    public Object getItem(int position) {
        return getError(position);
    }

    public FmcsaResponseModel.Error getError(int position) {
        return fmcsaErrorList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot rather than the error when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
        }

        Holder holder;
        if (convertView.getTag() == null) {
            holder = new Holder(convertView);
        } else {
            holder = (Holder) convertView.getTag();
        }

        FmcsaResponseModel.Error error = getError(position);
        FmcsaResponseModel.ValidationStatus validationStatus = error.getValidationStatus();
        // Gray is the fallback for every status the switch doesn't name.
        int statusColorId = statusColor[2];

        switch (validationStatus) {
            case Error:
                statusColorId = statusColor[0];
                break;
            case Warning:
                statusColorId = statusColor[1];
                break;
        }

        // getColor turns the resource id into a color value, which is what setCardBackgroundColor
        // takes.
        int colorId = ContextCompat.getColor(context, statusColorId);

        holder.errorTypeCv.setCardBackgroundColor(colorId);
        // The enum constant's name is the label, e.g. "Warning".
        holder.errorTypeTv.setText(validationStatus.name());
        holder.errorMessageTv.setText(error.getMessage());

        return convertView;
    }

    /**
     * Finds the row's card and two text views by id in the given row view.
     */
    private static class Holder {

        private CardView errorTypeCv;
        private TextView errorTypeTv;
        private TextView errorMessageTv;

        public Holder(View itemView) {
            errorMessageTv = itemView.findViewById(AppResources.ViewIds.errorMessageTv);
            errorTypeCv = itemView.findViewById(AppResources.ViewIds.errorTypeCv);
            errorTypeTv = itemView.findViewById(AppResources.ViewIds.errorTypeTv);
        }

    }
}
