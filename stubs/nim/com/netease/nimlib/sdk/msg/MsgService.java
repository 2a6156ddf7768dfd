/* Stand-in for the NetEase NIM chat SDK (not served by Maven Central): keeps the IM login and messages in memory. */
package com.netease.nimlib.sdk.msg;

import java.util.ArrayList;
import java.util.List;

/** Messages received for the logged-in account, kept in memory; all of them count as unread until read. */
public class MsgService {
    private final List<String> messages = new ArrayList<>();
    private int unread;

    public void receive(String message) {
        messages.add(message);
        unread++;
    }

    public List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    public void clearUnreadCount() {
        unread = 0;
    }

    public int getTotalUnreadCount() {
        return unread;
    }
}
