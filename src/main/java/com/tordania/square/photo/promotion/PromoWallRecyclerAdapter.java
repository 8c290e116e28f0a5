/*
 * Binds the promotion lists to RecyclerView rows: each row shows the title at its position and an
 * icon that Glide loads from the icon link at the same index. The lists are held by reference and
 * read by position, so they must stay the same length, and the row count follows appMarketLinks. A
 * tap reports the row's position to the ListViewClickListener given at construction, which
 * PromoWall uses to open the matching store link.
 */
package com.tordania.square.photo.promotion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.tordania.square.photo.R;

import java.util.ArrayList;

public class PromoWallRecyclerAdapter extends RecyclerView.Adapter<PromoWallRecyclerAdapter.ViewHolder> {

    Context mContext;
    ArrayList<String> appTitles;
    ArrayList<String> appCategories;
    int numberOfElements;
    ArrayList<String> appIconLinks;
    ArrayList<String> appMarketLinks;
    private ListViewClickListener itemClickListener;

    public PromoWallRecyclerAdapter(Context context, ListViewClickListener itemClickListener, ArrayList<String> appTitles, ArrayList<String> appIconLinks, ArrayList<String> appMarketLinks, ArrayList<String> appCategories) {
        mContext = context;
        this.itemClickListener = itemClickListener;
        this.appTitles = appTitles;
        this.appIconLinks = appIconLinks;
        this.appMarketLinks = appMarketLinks;
        this.appCategories = appCategories;
        // A size snapshot taken once; getItemCount reads the live list size instead.
        numberOfElements = appMarketLinks.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.promo_wall_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        viewHolder.txtlatestAppTitle.setText(appTitles.get(position));
        // asBitmap decodes the icon as a still bitmap; the request is tied to mContext, which
        // PromoWall passes as the application context.
        Glide.with(mContext).asBitmap().load(appIconLinks.get(position)).into(viewHolder.latestAppIcon);
    }

    @Override
    public int getItemCount() {
        return appMarketLinks.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView txtlatestAppTitle;
        public ImageView latestAppIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            txtlatestAppTitle = itemView.findViewById(R.id.latestAppTitle);
            latestAppIcon = itemView.findViewById(R.id.latestAppIcon);
        }

        @Override
        public void onClick(View v) {
            // getPosition gives this holder's position, which PromoWall uses as an index into
            // appMarketLinks.
            itemClickListener.listViewClickListener(v, getPosition());
        }
    }

    public interface ListViewClickListener {
        public void listViewClickListener(View v, int position);
    }
}
