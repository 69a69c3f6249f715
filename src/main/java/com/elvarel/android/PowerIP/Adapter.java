/*
 * Feeds the watch's WearableListView one inflated list_item row per nickname in the array. Each
 * bound row gets its text and is tagged with its adapter position, and the click handler reads
 * that tag back.
 */
package com.elvarel.android.PowerIP;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The watch list's items: one text view per macro nickname, tagged with its position, which
 * MainActivity.onClick reads as the macro's index.
 */
public class Adapter extends WearableListView.Adapter {

    private final String[] elements;
    private final LayoutInflater inflater;

    public Adapter(Context context, String[] elements) {
        this.inflater = LayoutInflater.from(context);
        this.elements = elements;
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to the list; list_item's root must be a TextView,
        // because onBindViewHolder casts it to one.
        return new WearableListView.ViewHolder(inflater.inflate(R.layout.list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(elements[position]);
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return elements.length;
    }
}
