package com.solnonia.vtlib.chat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.netease.nimlib.sdk.NIMSDK;

/**
 * The drawer's Chat screen: the messages received by the logged-in chat account.
 */
public class ChatMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView messages = new ListView(this);
        messages.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                NIMSDK.getMsgService().getMessages()));
        setContentView(messages);
        // Opening the chat reads every message.
        NIMSDK.getMsgService().clearUnreadCount();
    }
}
