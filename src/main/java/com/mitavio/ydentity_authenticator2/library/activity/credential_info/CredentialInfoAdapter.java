/*
 * Feeds CredentialItem rows to the credential ListView, binding each item's user name and
 * generation time into the given row layout. It keeps the list it was constructed with and reads
 * it whenever the ListView asks for a count or a row.
 */
package com.mitavio.ydentity_authenticator2.library.activity.credential_info;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitavio.ydentity_authenticator2.library.R;

import java.util.ArrayList;

public final class CredentialInfoAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<CredentialItem> items;
    private int layoutResId;

    public CredentialInfoAdapter(Context context, int layoutResId, ArrayList<CredentialItem> dataList) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = dataList;
        this.layoutResId = layoutResId;
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        // Returns the user name string rather than the CredentialItem itself.
        return items.get(position).userName;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused as is and only a fresh one is inflated, with attachToRoot false
        // because the ListView attaches it.
        if (convertView == null) {
            v = inflater.inflate(layoutResId, parent, false);
        }
        CredentialItem item = items.get(position);

        TextView userName = v.findViewById(R.id.userName);
        userName.setText(item.userName);

        TextView generateTime = v.findViewById(R.id.generateTime);
        generateTime.setText(item.generateTime);

        return v;
    }
}
