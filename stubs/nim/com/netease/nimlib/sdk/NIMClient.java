/* Stand-in for the NetEase NIM chat SDK (not served by Maven Central): keeps the IM login and messages in memory. */
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MsgService;

import java.util.ArrayList;
import java.util.List;

public class NIMClient {
    private static LoginInfo loginInfo;
    private static StatusCode status = StatusCode.UNLOGIN;
    private static final List<Observer<StatusCode>> statusObservers = new ArrayList<>();
    private static final MsgService msgService = new MsgService();

    private static final AuthService authService = new AuthService() {
        @Override
        public void logout() {
            setLogin(null);
        }
    };

    private static final AuthServiceObserver authServiceObserver = (observer, register) -> {
        if (register)
            statusObservers.add(observer);
        else
            statusObservers.remove(observer);
    };

    /** A stored login (may be null) is taken as the current one, as an automatic login. */
    public static void init(Context context, LoginInfo info, SDKOptions options) {
        setLogin(info);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> service) {
        if (service == AuthService.class)
            return (T) authService;
        if (service == AuthServiceObserver.class)
            return (T) authServiceObserver;
        if (service == MsgService.class)
            return (T) msgService;
        throw new IllegalArgumentException("No stand-in for " + service);
    }

    public static StatusCode getStatus() {
        return status;
    }

    public static LoginInfo getLoginInfo() {
        return loginInfo;
    }

    /** Logs in when the account and token are both given, else logs out; observers hear the new status. */
    public static boolean setLogin(LoginInfo info) {
        boolean valid = info != null && info.getAccount() != null && !info.getAccount().isEmpty()
                && info.getToken() != null && !info.getToken().isEmpty();
        loginInfo = valid ? info : null;
        status = valid ? StatusCode.LOGINED : StatusCode.UNLOGIN;
        for (Observer<StatusCode> observer : new ArrayList<>(statusObservers))
            observer.onEvent(status);
        return valid;
    }
}
