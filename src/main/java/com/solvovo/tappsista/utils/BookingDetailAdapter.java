/*
 * Adapter that shows a list of StringPair items as label-and-value rows, inflating
 * finish_booking_child_detail for a new row and reusing recycled ones.
 */
package com.solvovo.tappsista.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.models.booking.StringPair;

import java.util.List;

public class BookingDetailAdapter extends BaseAdapter {

    private List<StringPair> items;
    private LayoutInflater inflater;

    public BookingDetailAdapter(Context context, List<StringPair> items) {
        super();
        // The list is kept by reference, so changes to the caller's list show once
        // notifyDataSetChanged is called.
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when it moves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row keeps its views and only gets new text below.
            convertView = inflater.inflate(R.layout.finish_booking_child_detail, parent, false);
        }
        StringPair item = (StringPair) getItem(position);
        ((TextView) convertView.findViewById(R.id.textView_detail_charge)).setText(item.getFirst());
        ((TextView) convertView.findViewById(R.id.textView_detail_charge_value)).setText(item.getSecond());
        return convertView;
    }
}
