/*
 * Shows the logged-in sessions sorted by account name, without edit mode or a make-driver footer.
 * It creates the adapter with the hosting activity as the Context, so delete callbacks reach that
 * activity only if it implements SessionSelectListener. The sessions load once while the views are
 * built and again on every resume.
 */
package com.solnonia.hvat.main_activity_drawer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.authentication.StartMainActivity;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.UserSession;
import com.solnonia.vtlib.util.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CoDriverFragment extends BaseFragment {
    private ListView driverList;
    private TextView addCoDriverButton;
    private CoDriverAdapter adapter;
    private List<IUserSession> sessions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layout.co_driver_fragment, null);
        setupViews(view);
        return view;
    }

    private void setupViews(View rootView) {
        sessions = new ArrayList<>();
        addCoDriverButton = (TextView) rootView.findViewById(AppResources.ViewIds.add_co_driver);
        driverList = (ListView) rootView.findViewById(AppResources.ViewIds.driver_list);
        // getActivity supplies the Context the adapter checks for SessionSelectListener.
        adapter = new CoDriverAdapter(getActivity(), getFragmentManager(), getAppState());
        driverList.setAdapter(adapter);
        addCoDriverButton.setOnClickListener(v -> {
            Intent i = new Intent(getActivity(),StartMainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_add_account",true);
            i.putExtras(bundle);
            startActivity(i);
        });
        loadSessions();
    }
    private void loadSessions(){
        sessions.clear();
        sessions.addAll(getAppState().getLoggedInSessions());
        // Sorted by account name here, unlike the activity, which keeps the app state's order.
        Collections.sort(sessions, UserSession.ACCOUNT_NAME_COMPARATOR);
        adapter.setSessions(sessions);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadSessions();
    }
}
