/*
 * Binds chat messages to two-line platform rows (simple_list_item_2), with the text on the first
 * line and the time on the second, both aligned by sender.
 */
package com.solvovo.tappsista.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvovo.tappsista.models.booking.LocationEntry;

import java.util.List;

/**
 * Chat rows over the given message list itself, not a copy, so entries added through the adapter
 * land in that list. Each row shows the text and its time; the driver's own messages are aligned
 * right and the passenger's left.
 */
public class ChatMessageAdapter extends ArrayAdapter<LocationEntry> {

    public ChatMessageAdapter(Context context, List<LocationEntry> messages) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, messages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and fills text1 with the item's toString; the
        // lines below overwrite it.
        View view = super.getView(position, convertView, parent);
        LocationEntry message = getItem(position);
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        TextView time = (TextView) view.findViewById(android.R.id.text2);
        // As read here, isSelected marks the driver's message, the subtitle holds its text and the
        // address holds its time.
        int gravity = message.isSelected() ? Gravity.END : Gravity.START;
        text.setText(message.getSubtitle());
        text.setGravity(gravity);
        time.setText(message.getAddress());
        time.setGravity(gravity);
        return view;
    }
}
