/*
 * Lists trip records in a RecyclerView, with optional header and footer rows held in static views.
 * The constructor reads the odometer units from the foreground user session once. getItemViewType,
 * getItemCount and bindItem must agree on position offsets: a header shifts each trip's index down
 * by one, and a footer takes the last position. onCreateViewHolder and onBindViewHolder hand off
 * to inflateHolder and bindItem, which fill date, state, odometer and distance cells and wire the
 * arrow click to the listener.
 */
package com.solnonia.drivertraq.ifta;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.TripInformationModel;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.FileUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TripInformationAdapter extends RecyclerView.Adapter {

    List<TripInformationModel> items;

    private final AppComponent appComponent;
    private final SessionManager sessionComponent;
    private final IUserSession userSession;
    private final OdometerUnits odometerUnits;

    /**
     * Static, so every adapter instance shares the same header and footer; the view holder tells
     * them apart from trip rows by comparing view identity.
     */
    private static View headerView = null;
    private static View footerView = null;
    TripInformationAdapter.OnItemClickListener listener;

    /**
     * For header or footer views every field stays null, so bindItem must skip them, which its
     * view type check does.
     */
    public static class TripInformationViewHolder extends RecyclerView.ViewHolder {

        TextView dateView;
        TextView stateView;
        TextView startOdoView;
        TextView endOdoView;
        TextView distanceView;

        ImageView arrowView;

        public TripInformationViewHolder(View itemView) {
            super(itemView);

            if (itemView == headerView) {
                return;
            }

            if (itemView == footerView) {
                return;
            }

            dateView = itemView.findViewById(AppResources.ViewIds.tv_date);
            stateView = itemView.findViewById(AppResources.ViewIds.tv_state);
            startOdoView = itemView.findViewById(AppResources.ViewIds.tv_start_odo);
            endOdoView = itemView.findViewById(AppResources.ViewIds.tv_end_odo);
            distanceView = itemView.findViewById(AppResources.ViewIds.tv_distance);
            arrowView = itemView.findViewById(AppResources.ViewIds.iv_arrow_right);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This cast holds because inflateHolder returns a TripInformationViewHolder for every view
        // type.
        bindItem((TripInformationViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public TripInformationAdapter(List<TripInformationModel> items) {
        this.items = items;

        // Units are captured once into a final field, so a later change to the preference shows
        // only in a new adapter.
        appComponent = VtApplication.getInstance().getAppComponent();
        sessionComponent = appComponent.getSessionManager();
        userSession = sessionComponent.getForegroundSession();
        odometerUnits = userSession.getPreferences().getOdometerUnits();
    }

    public List<TripInformationModel> getItems() {
        return items;
    }

    public void setItems(List<TripInformationModel> items) {
        this.items = items;
        // Redraws every row, since the old and new lists are not compared.
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onClick(int position, TripInformationModel item);
    }

    public void setListener(TripInformationAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    // View types: 0 = header, 1 = footer, 2 = trip row
    @Override
    public int getItemViewType(int position) {
        // Header only with 3 items: count is 4, position 0 is type 0 and positions 1 to 3 are type
        // 2.
        if (headerView == null && footerView == null) {
            return 2;
        }

        // Header checks first, so with both views and an empty list (count 2) position 0 is the
        // header and position 1 the footer.
        if (position == 0 && headerView != null) {
            return 0;
        } else if (position == getItemCount() - 1 && footerView != null) {
            return 1;
        }

        return 2;
    }

    public TripInformationViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // The shared header and footer views are wrapped as they are rather than inflated.
        if (headerView != null && viewType == 0) {
            return new TripInformationViewHolder(headerView);
        }

        if (footerView != null && viewType == 1) {
            return new TripInformationViewHolder(footerView);
        }

        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(AppResources.Layout.trip_information_item, parent, false);
        return new TripInformationViewHolder(v);
    }

    public void bindItem(TripInformationViewHolder holder, int position) {
        if (getItemViewType(position) != 2) {
            return;
        }

        // With a header, position 1 maps to items.get(0).
        final TripInformationModel item = headerView != null ? items.get(position - 1) : items.get(position);
        if (item == null) {
            return;
        }

        String dateString = item.getDate();
        // Reformats "MM/dd/yyyy" to "MMM dd", e.g. "03/07/2024" becomes "Mar 07" in an English
        // locale; any exception leaves the stored string shown unchanged.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        try {
            Date date = formatter.parse(dateString);
            DateFormat dateFormat = new SimpleDateFormat("MMM dd");
            dateString = dateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.dateView.setText(dateString);

        // An empty or null state shows "--".
        if (item.getState() != null && !item.getState().equals("")) {
            holder.stateView.setText(item.getState());
        } else {
            holder.stateView.setText("--");
        }

        // Odometer readings are stored in miles and rounded to whole miles before conversion; the
        // distance below is converted unrounded.
        double startOdo = DeviceUtils.convertDistance(
                Math.round(item.getStartOdometer()),
                OdometerUnits.MILES,
                odometerUnits
        );
        double endOdo =  DeviceUtils.convertDistance(
                Math.round(item.getEndOdometer()),
                OdometerUnits.MILES,
                odometerUnits
        );
        double distance = DeviceUtils.convertDistance(
                item.getDistance(),
                OdometerUnits.MILES,
                odometerUnits
        );

        holder.startOdoView.setText(FileUtils.formatNumber(startOdo, false));
        holder.endOdoView.setText(FileUtils.formatNumber(endOdo, false));
        // Only the distance gets the unit label.
        holder.distanceView.setText(FileUtils.formatNumber(distance, true) + " " + odometerUnits.getLabel());

        // The listener is read at click time, so setListener after binding still applies; position
        // is the adapter position captured at bind time.
        holder.arrowView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(position, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Adds one slot per present header or footer, e.g. both views with 5 items gives 7; a null
        // list counts as empty.
        if(headerView != null || footerView != null){
            if(headerView != null && footerView != null) {
                return items == null ? 2 : items.size() + 2;
            }
            return items == null ? 1 : items.size() + 1;
        }
        return items == null ? 0 : items.size();
    }
}
