/* Stand-in for ChatSDK's messages list adapter (not served): one text row a message, views built in code. */
package com.zalvonia.android.thirdparty.chatsdk.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvonia.android.thirdparty.chatsdk.dao.BMessage;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ChatSDKMessagesListAdapter extends BaseAdapter {
    /** A row: the message's text and time; the current user's own rows stand on the right. */
    public static class MessageListItem {
        final String text;
        final String time;
        final boolean mine;

        MessageListItem(String text, String time, boolean mine) {
            this.text = text;
            this.time = time;
            this.mine = mine;
        }
    }

    private final Long currentUserId;
    private List<MessageListItem> listData = new ArrayList<>();

    /**
     * The activity argument is ignored in this stub, while the library's adapter keeps it to
     * inflate its row layouts; here each row is a plain TextView built from the parent's context.
     */
    public ChatSDKMessagesListAdapter(Activity activity, Long currentUserId) {
        this.currentUserId = currentUserId;
    }

    public List<MessageListItem> makeList(List<BMessage> messages) {
        List<MessageListItem> items = new ArrayList<>();
        for (BMessage message : messages) {
            items.add(new MessageListItem(message.getText(),
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(message.getDate()),
                    currentUserId.equals(message.getSenderId())));
        }
        return items;
    }

    public void setListData(List<MessageListItem> items) {
        listData = items;
        notifyDataSetChanged();
    }

    public void addRow(BMessage message) {
        List<BMessage> one = new ArrayList<>();
        one.add(message);
        listData.addAll(makeList(one));
        notifyDataSetChanged();
    }

    @Override public int getCount() {
        return listData.size();
    }

    @Override public MessageListItem getItem(int position) {
        return listData.get(position);
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        MessageListItem item = getItem(position);
        row.setText(item.text + "\n" + item.time);
        row.setGravity(item.mine ? Gravity.END : Gravity.START);
        row.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        row.setBackgroundColor(item.mine ? Color.rgb(0xBB, 0xDE, 0xFB) : Color.rgb(0xEE, 0xEE, 0xEE));
        row.setPadding(16, 8, 16, 8);
        return row;
    }
}
