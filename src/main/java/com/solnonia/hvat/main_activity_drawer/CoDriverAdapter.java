/*
 * Backs a ListView of user sessions, where each row shows the session's token, in bold with a
 * logout icon when the session is locked. Outside edit mode, tapping an unlocked row opens a PIN
 * dialog that relaunches that session through the SessionManager. In edit mode, row taps are
 * ignored and each row's delete button reports its session to the Context, if that Context
 * implements SessionSelectListener. setSessions replaces the rows and setEditMode switches the
 * mode, and both redraw the list.
 */
package com.solnonia.hvat.main_activity_drawer;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnonia.drivertraq.dialogs.SwitchDriverAuthDialog;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.IUserSession;

import java.util.ArrayList;
import java.util.List;

public class CoDriverAdapter extends BaseAdapter {

    private Context context;
    private FragmentManager fragmentManager;
    private SessionManager sessionManager;
    /**
     * This is the adapter's own copy, so later changes to the caller's list show only after
     * another setSessions.
     */
    private List<IUserSession> sessions = new ArrayList<>();
    private boolean editMode = false;
    /**
     * Replaced with a fresh list on each unlocked delete tap, so it holds one session at a time.
     */
    private ArrayList<IUserSession> selectedSessions = new ArrayList<>();

    public interface SessionSelectListener {
        void onSessionSelected(IUserSession session);
        void onSessionsSelected(ArrayList<IUserSession> sessions);
    }
    public CoDriverAdapter(Context context, FragmentManager fm, SessionManager sessionManager) {
        super();
        this.context = context;
        this.fragmentManager = fm;
        this.sessionManager = sessionManager;
    }

    /**
     * A null or empty input leaves the current rows in place but still triggers a redraw.
     */
    public void setSessions(List<IUserSession> sessions) {
        if (sessions != null && sessions.size() > 0) {
            this.sessions.clear();
            this.sessions.addAll(sessions);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sessions.size();
    }

    /**
     * An out-of-range position returns null instead of throwing.
     */
    public IUserSession getSession(int location) {
        if (location >= 0 && location < sessions.size()) {
            return sessions.get(location);
        }
        return null;
    }

    @Override
    public Object getItem(int i) {
        return getSession(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(AppResources.Layout.account_list_item,
                    parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        IUserSession session = getSession(i);
        viewHolder.nameView.setText(session.getToken());
        if(session.isLocked()){
            viewHolder.logoutIcon.setVisibility(View.VISIBLE);
            viewHolder.nameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }else{
            viewHolder.logoutIcon.setVisibility(View.GONE);
            viewHolder.nameView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        viewHolder.rowClickArea.setOnClickListener(v -> {
            // Row taps are ignored in edit mode, so only the delete button acts.
            if(editMode){
                return;
            }
            // Tapping a locked row does nothing.
            if(!session.isLocked()){
                SwitchDriverAuthDialog dialog =  SwitchDriverAuthDialog.newInstance(session.getToken(), false);
                dialog.setPasswordCallback(new SwitchDriverAuthDialog.PasswordCallback() {
                    @Override
                    public void onPasswordEntered(String pin, SwitchDriverAuthDialog dialog, boolean localLogin) {
                        // The PIN and local-login flag from the dialog pass straight to the
                        // session manager.
                        sessionManager.relaunchSession(pin, localLogin);
                    }
                });
                dialog.show(this.fragmentManager, "SwitchDriverAuthenticationDialog");
            }
        });
        // setEditMode triggers a redraw, so every visible row rebinds and shows or hides this
        // button.
        viewHolder.deleteButton.setVisibility(editMode?View.VISIBLE:View.GONE);
        viewHolder.deleteButton.setOnClickListener(v -> {
            // A locked session is reported alone. An unlocked one is reported in a fresh
            // selectedSessions list holding only that session.
            if(session.isLocked()){
                if(context instanceof  SessionSelectListener){
                    ((SessionSelectListener) context).onSessionSelected(session);
                }
            }else{
                selectedSessions = new ArrayList<>();
                selectedSessions.add(session);
                if(context instanceof SessionSelectListener){
                    ((SessionSelectListener) context).onSessionsSelected(selectedSessions);
                }
            }

        });
        return convertView;
    }

    public void setEditMode(boolean mode){
        this.editMode = mode;
        notifyDataSetChanged();
    }
    /**
     * rowView and rowClickArea both find account_list_item, so the click area is that same view.
     */
    public class ViewHolder {
        private TextView nameView;
        private ImageView logoutIcon;
        private View rowClickArea;
        private View rowView;
        private View deleteButton;
        public ViewHolder(View view) {
            rowView = view.findViewById(AppResources.ViewIds.account_list_item);
            nameView = (TextView) view.findViewById(AppResources.ViewIds.account_name);
            logoutIcon = (ImageView) view.findViewById(AppResources.ViewIds.logout_ic);
            rowClickArea = view.findViewById(AppResources.ViewIds.account_list_item);
            deleteButton = view.findViewById(AppResources.ViewIds.delete);
        }
    }
}
