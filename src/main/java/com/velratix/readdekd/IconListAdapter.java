/*
 * Builds each list row from a layout holding a text label and an icon, taking both from two
 * parallel arrays indexed by row position.
 */
package com.velratix.readdekd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class IconListAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] itemname;
    private final Integer[] imgid;

    IconListAdapter(Activity context, String[] itemname, Integer[] imgid) {
        super(context, R.layout.iconlist, itemname);
        this.context = context;
        this.itemname = itemname;
        this.imgid = imgid;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Inflates a new row on every call instead of reusing view. With a null parent, no parent
        // layout params are applied to the row's root.
        @SuppressLint("ViewHolder") View rowView = inflater.inflate(R.layout.iconlist, null, true);
        TextView txtTitle = (TextView) rowView.findViewById(R.id.Name);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.Icon) ;
        txtTitle.setText(itemname[position]);
        // imgid needs an entry for every position of itemname, or this index throws.
        imageView.setImageResource(imgid[position]);
        return rowView;

    }
}
