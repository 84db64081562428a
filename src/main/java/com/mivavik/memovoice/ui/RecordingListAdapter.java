/*
 * Shows a list of recordings in an Android list view: each row displays the item's toString text
 * and has delete, convert and share buttons. Their clicks are passed to the context, which must
 * implement IRecordingListListener or the constructor throws ClassCastException. The adapter holds
 * the caller's list itself, so clear empties that list too.
 */
package com.mivavik.memovoice.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mivavik.memovoice.R;
import com.mivavik.memovoice.utils.Recording;

import java.util.ArrayList;

public class RecordingListAdapter<T> extends BaseAdapter implements ListAdapter {

    private Context context;
    private IRecordingListListener listener;
    /**
     * Although the type is generic, getView casts every element to Recording, so any other element
     * type fails there.
     */
    private ArrayList<T> list;

    public RecordingListAdapter(ArrayList<T> list, Context context) {
        this.list = list;
        this.context = context;
        this.listener = (IRecordingListListener) context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int pos) {
        return list.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Every row reports id 0, so ids can't tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is; only a missing row is inflated.
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.recording_list_layout_item, null);
        }

        TextView textView = convertView.findViewById(R.id.list_item_string);

        textView.setText(list.get(position).toString());

        final Recording recording = (Recording) list.get(position);
        // Listeners are set again on every bind, so a recycled row's buttons act on the recording
        // and position it now shows, not the one it showed before.
        convertView.findViewById(R.id.deleteButton).setOnClickListener(v -> listener.onDeleteButtonClicked(recording, position));
        convertView.findViewById(R.id.convertButton).setOnClickListener(v -> listener.onConvertButtonClicked(recording));
        convertView.findViewById(R.id.shareButton).setOnClickListener(v -> listener.onShareButtonClicked(recording));

        return convertView;
    }

    public interface IRecordingListListener {
        void onDeleteButtonClicked(Recording recording, int positionClicked);
        void onConvertButtonClicked(Recording recording);
        void onShareButtonClicked(Recording recording);
    }

    public void clear() { // clear the data
        list.clear();
        notifyDataSetChanged();
    }
}
