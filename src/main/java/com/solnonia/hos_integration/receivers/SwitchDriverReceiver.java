/*
 * Switches the foreground driver session to one named by email or by the account's local id,
 * replying 100 when no driver is given or none matches. If the chosen session's token differs from
 * the foreground one, it becomes the foreground session. Unless HOS_SD_MAKE_DRIVER is false, it
 * also becomes the background session.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.IUserSession;

class SwitchDriverReceiver extends AbstractReceiver {
    private final SessionManager appState;

    SwitchDriverReceiver(Context context, SessionManager appState, Intent intent) {
        super(context, intent);

        this.appState = appState;
    }

    @Override
    public void validateSession() {
        // The email extra wins when both extras are present.
        String driverEmail = getIntent().getStringExtra("HOS_SD_DRIVER_EMAIL");
        if (driverEmail != null) {
            switchDriver(appState.findSessionByUser(driverEmail));
        } else if (getIntent().hasExtra("HOS_SD_DRIVER_CLIENT_ID")) {
            // The id is compared with the local id of each logged-in session's account; the first
            // match is used, and no match leaves null for switchDriver to report.
            long clientId = getIntent().getLongExtra("HOS_SD_DRIVER_CLIENT_ID", -1);
            IUserSession switchSession = null;
            for (IUserSession session : appState.getLoggedInSessions()) {
                if (session.getVtAccount().getLocalId() == clientId) {
                    switchSession = session;
                    break;
                }
            }
            switchDriver(switchSession);
        } else {
            replyError(100, "No driver to switch");
        }
    }

    private void switchDriver(IUserSession session) {
        if (session == null) {
            replyError(100, "Unknown driver to switch");
            return;
        }

        IUserSession foregroundSession = appState.getForegroundSession();

        applyDriverSwitch(foregroundSession, session);
        // OK is sent even when the session was already in the foreground and nothing changed.
        replyOk();
    }

    private void applyDriverSwitch(IUserSession currentSession, IUserSession newSession) {
        // Tokens are compared ignoring case to detect that the requested session is already the
        // foreground one.
        if (newSession.getToken().equalsIgnoreCase(currentSession.getToken())) {
            return;
        }

        appState.setForegroundSession(newSession);

        if (getIntent().getBooleanExtra("HOS_SD_MAKE_DRIVER", true)) {
            appState.setBackgroundSession(newSession);
        }
    }
}
