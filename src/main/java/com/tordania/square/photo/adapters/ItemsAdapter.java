/*
 * Feeds a list with one family of background drawables, found by name when the adapter is built:
 * the family picks a prefix, and the ids of prefix0, prefix1 and so on are collected in order.
 * Each row is an ImageView of that drawable, and getItem gives its resource id.
 */
package com.tordania.square.photo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * the background items of one family: 0 colours, 1 patterns, 2 textures
 */
public class ItemsAdapter extends BaseAdapter {
    /**
     * Indexed by the family argument; any family outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException in the constructor.
     */
    private static final String[] FAMILY_PREFIXES = {"ccolor", "pattern", "texture_"};

    private final Context context;
    private final ArrayList<Integer> drawableIds = new ArrayList<Integer>();

    public ItemsAdapter(Context context, int family) {
        this.context = context;
        // Numbered from 0 without gaps, so a position is the number in the drawable's name
        int id;
        // getIdentifier returns 0 for an unknown name, which ends the scan: with pattern0 to
        // pattern5 present and pattern6 absent, six items are kept.
        while ((id = context.getResources().getIdentifier(FAMILY_PREFIXES[family] + drawableIds.size(), "drawable", context.getPackageName())) != 0) {
            drawableIds.add(id);
        }
    }

    @Override
    public int getCount() {
        return drawableIds.size();
    }

    @Override
    public Object getItem(int position) {
        return drawableIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled ImageView is reused; the padding is in raw pixels.
        ImageView item = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        item.setAdjustViewBounds(true);
        item.setPadding(4, 4, 4, 4);
        item.setImageResource(drawableIds.get(position));
        return item;
    }
}
