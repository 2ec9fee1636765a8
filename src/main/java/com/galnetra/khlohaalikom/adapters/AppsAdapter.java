package com.galnetra.khlohaalikom.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.galnetra.khlohaalikom.R;
import com.galnetra.khlohaalikom.models.AppsModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the app list: each row shows a title, a description and a thumbnail, and rows with
 * an even id also load a native express ad.
 */
public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {

    /**
     * Ids of apps that have had an ad set up. A holder's ad view is tagged with the id whose ad it
     * holds, and is loaded again when it is bound to another ad row after scrolling.
     */
    ArrayList<Integer> appsWithID = new ArrayList<>();

    private Context context;
    private OnDataSelected onDataSelected;
    private List<AppsModel> apps;
    private int state;
    VideoController mVideoController;

    public AppsAdapter(Context context, OnDataSelected onDataSelected, List<AppsModel> appsList , int state) {
        this.context = context;
        this.onDataSelected = onDataSelected;
        // The list is kept by reference, so addItem and removeItem also change the caller's list.
        this.apps = appsList;
        this.state = state;
    }

    //for add item in realtime
    public void addItem(AppsModel item){
        // New items go to the top. notifyItemInserted(0) must follow the list change so the
        // RecyclerView positions stay in step with the data.
        apps.add(0,item);
        notifyItemInserted(0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_list_app, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final AppsModel app = apps.get(position);
        holder.mTitle.setText(app.getTitle());
        holder.mDesc.setText(app.getDescription());

        // Black shows while the thumbnail loads, and red shows if loading fails.
        Picasso.with(context)
                .load(app.getImageThumb())
                .placeholder(new ColorDrawable(Color.BLACK))
                .error(new ColorDrawable(Color.RED))
                .into(holder.mThumb);

        // Only even ids get an ad: ids 2 and 4 do, id 3 does not. A recycled holder hides the ad
        // it held for another row.
        holder.mAdView.setVisibility(app.getId() %2 == 0 ? View.VISIBLE : View.GONE);
        if (app.getId() %2 == 0){
            if(Integer.valueOf(app.getId()).equals(holder.mAdView.getTag())){
                Log.i("apps with ad", "ignore " + app.getId()  + ", bcause on array");
            }else {
                Log.i("apps with ad", "add "+app.getId()+", bcause not on array");
                appsWithID.add(app.getId());
                holder.mAdView.setTag(app.getId());
                //admob
                holder.mAdView.setVisibility(View.VISIBLE);
                holder.mAdView.setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build());
                // The field holds the last bound row's controller, so the ad listener below asks
                // its own ad view once the ad has loaded.
                mVideoController = holder.mAdView.getVideoController();
                mVideoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                    @Override
                    public void onVideoEnd() {
                        Log.d("Player", "Video playback is finished.");
                        super.onVideoEnd();
                    }
                });

                holder.mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Some code that logs whether the ad contains a video asset.
                        if (holder.mAdView.getVideoController().hasVideoContent()){
                            Log.d("player","Received an ad that contains a video asset.");
                        }else{
                            Log.d("player", "Received an ad that does not contain a video asset.");
                        }
                    }
                });

                holder.mAdView.loadAd(new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .build());
            }
        }

    }

    //remove item
    public void removeItem(int position) {
        // The position must be between 0 and size-1, or List.remove throws
        // IndexOutOfBoundsException.
        apps.remove(position);
        notifyItemRemoved(position);
    }

    //get all item counts
    @Override
    public int getItemCount() {
        return apps.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle, mDesc;
        public ImageView mThumb;
        public NativeExpressAdView mAdView;

        /**
         * Looks up the row's views once, so binding does not repeat findViewById.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            mAdView = itemView.findViewById(R.id.adView);
            mThumb = itemView.findViewById(R.id.thumb);
            mTitle = itemView.findViewById(R.id.title);
            mDesc = itemView.findViewById(R.id.desc);
        }
    }

    private void treatOnDataSelectedIfNecessary(View view, int position) {
        if (onDataSelected != null) {
        }
    }

    //callback for a selected item
    public interface OnDataSelected {
        void onDataSelected(View v, int position);
    }
}
