/*
 * Binds a list of videos into RecyclerView rows, each showing a thumbnail built from the video id,
 * a title, a description, a favourite toggle, a play button, an options menu and, on some rows, a
 * native express ad. The favourite toggle reads and rewrites a list of video ids kept through
 * TinyDB under "prefs.fav.list", and every bind reloads that list so the heart colour matches what
 * is stored. The play button passes the id, title and description to PlayerActivity as intent
 * extras. When state is 1, unfavouriting a row also removes it from the adapter, and the share
 * menu item builds a plain-text send intent pointing at the video.
 */
package com.galnetra.khlohaalikom.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.galnetra.khlohaalikom.PlayerActivity;
import com.galnetra.khlohaalikom.R;
import com.galnetra.khlohaalikom.TinyDB;
import com.galnetra.khlohaalikom.models.VideoModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    /**
     * Ids of videos that have had an ad set up. A holder's ad view is tagged with the id whose ad it
     * holds, and is loaded again when it is rebound to another ad row.
     */
    ArrayList<Integer> videosWithID = new ArrayList<>();

    /**
     * Set only when the share menu item is picked, from that item's action provider, and read by
     * setShareIntent.
     */
    private ShareActionProvider mShareActionProvider;
    private Context context;
    private OnDataSelected onDataSelected;
    private List<VideoModel> videos;
    /**
     * Shared by all rows; each bind and each like click reloads it from TinyDB, so it holds
     * whichever copy was loaded last.
     */
    ArrayList<String> likedList;
    TinyDB tinydb;
    /**
     * Compared with 1 in the like handler to decide whether unfavouriting also drops the row from
     * this list.
     */
    private int state;
    VideoController mVideoController;

    /**
     * The given list is kept as is, so addItem and removeItem change the caller's list too.
     */
    public VideoAdapter(Context context, OnDataSelected onDataSelected, List<VideoModel> videoList ,
                        TinyDB tinyDB , int state) {
        this.context = context;
        this.onDataSelected = onDataSelected;
        this.videos = videoList;
        tinydb = tinyDB;
        this.state = state;
    }

    //for add item in realtime
    public void addItem(VideoModel item){
        // Inserting at 0 and notifying only that insert makes the new row appear on top while
        // existing rows shift down by one without a full rebind.
        videos.add(0,item);
        notifyItemInserted(0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_list_video, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Captured as final so the click listeners below act on the video this holder was bound
        // to.
        final VideoModel video = videos.get(position);
        holder.mTextTitle.setText(video.getTitle());

        Picasso.with(context)
                .load("http://img.youtube.com/vi/"+video.getVideoId()+"/0.jpg")
                .placeholder(new ColorDrawable(Color.BLACK))
                .error(new ColorDrawable(Color.RED))
                .into(holder.mThumb);

        holder.mDesc.setText(video.getDescription());

        // Reloaded on every bind so a change made from another row or screen shows up when this
        // row is bound again.
        likedList = tinydb.getListString("prefs.fav.list");
        if(likedList.contains(video.getVideoId())){
            holder.mLike.setImageDrawable(
                    new IconicsDrawable(context)
                            .icon(GoogleMaterial.Icon.gmd_favorite)
                            .color(Color.RED)
                            .sizeDp(20));
        }else {
            holder.mLike.setImageDrawable(
                    new IconicsDrawable(context)
                            .icon(GoogleMaterial.Icon.gmd_favorite)
                            .color(Color.GRAY)
                            .sizeDp(20));
        }

        holder.mPlay.setImageDrawable(
                new IconicsDrawable(context)
                        .icon(GoogleMaterial.Icon.gmd_play_circle_filled)
                        .color(context.getResources().getColor(R.color.colorPrimary))
                        .sizeDp(54));

        holder.mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PlayerActivity receives the video through these three extras rather than the
                // model object.
                Intent i = new Intent(context, PlayerActivity.class);
                i.putExtra("intent.video.id", video.getVideoId());
                i.putExtra("intent.video.title", video.getTitle());
                i.putExtra("intent.video.desc",video.getDescription());
                context.startActivity(i);
            }
        });

        holder.mLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the id is already stored the click unfavourites it, otherwise it favourites
                // it; the icon colour is switched before the stored list is rewritten.
                if(likedList.contains(video.getVideoId())){
                    holder.mLike.setImageDrawable(
                            new IconicsDrawable(context)
                                    .icon(GoogleMaterial.Icon.gmd_favorite)
                                    .color(Color.GRAY)
                                    .sizeDp(20));
                    // The list is read again from storage right before the change, so the write
                    // starts from the stored list and not from a copy loaded for another row.
                    likedList = tinydb.getListString("prefs.fav.list");
                    likedList.remove(video.getVideoId());
                    tinydb.putListString("prefs.fav.list", likedList);
                    Toast.makeText(context, "Video "+video.getTitle()+" dihapus dari favorite", Toast.LENGTH_SHORT).show();

                    if(state == 1){
                        // The live adapter position is used instead of the bound position, which
                        // goes stale once earlier rows are inserted or removed; NO_POSITION means
                        // the holder is no longer in the list, so nothing is removed.
                        int currentPosition = holder.getAdapterPosition();
                        if (currentPosition != RecyclerView.NO_POSITION) {
                            removeItem(currentPosition);
                        }
                    }

                }else {
                    holder.mLike.setImageDrawable(
                            new IconicsDrawable(context)
                                    .icon(GoogleMaterial.Icon.gmd_favorite)
                                    .color(Color.RED)
                                    .sizeDp(20));
                    likedList = tinydb.getListString("prefs.fav.list");
                    likedList.add(video.getVideoId());
                    tinydb.putListString("prefs.fav.list", likedList);
                    Toast.makeText(context, "Video "+video.getTitle()+" ditambahkan ke favorite", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A recycled or freshly inflated row whose menu view is GONE is made visible again before
        // its listener is attached.
        if(holder.mMenuList.getVisibility() == View.GONE){
            holder.mMenuList.setVisibility(View.VISIBLE);
        }
        holder.mMenuList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is anchored to this row's menu view and built anew on each click.
                PopupMenu popup = new PopupMenu(context, holder.mMenuList);
                //inflating menu from xml resource
                popup.inflate(R.menu.list_menu);
                //adding click listener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_share:
                                // Locate MenuItem with ShareActionProvider
                                mShareActionProvider =
                                        (ShareActionProvider) MenuItemCompat.getActionProvider(item);

                                // Set an intent to invoke SEND contents
                                setShareIntent(createShareIntent(video));
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });
                //displaying the popup
                popup.show();
            }
        });

        // Only ids that are multiples of three get an ad: 3, 6 and 9 do, while 4 and 5 do not. A
        // recycled holder hides the ad it held for another row.
        holder.mAdView.setVisibility(video.getId() %3 == 0 ? View.VISIBLE : View.GONE);
        if (video.getId() %3 == 0){
            // A holder whose ad view is still tagged with this id already holds this row's ad, so
            // no new request is made; for example a holder tagged 6 rebound to id 6 is skipped,
            // but rebound to id 9 it is retagged and loads again.
            if(Integer.valueOf(video.getId()).equals(holder.mAdView.getTag())){
                Log.i("videos with ad", "ignore " + video.getId()  + ", bcause on array");
            }else {
                Log.i("videos with ad", "add "+video.getId()+", bcause not on array");
                // An id is added each time a holder is set up for it, so the same id can be added
                // more than once when holders are reassigned.
                videosWithID.add(video.getId());
                holder.mAdView.setTag(video.getId());
                //admob
                holder.mAdView.setVisibility(View.VISIBLE);
                // The ad's video is set to start muted before the ad is requested.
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

                // The request names a test device by its hashed id and is sent only after the
                // options and listeners above are set.
                holder.mAdView.loadAd(new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .build());
            }
        }

    }

    // Call to update the share intent
    private void setShareIntent(Intent shareIntent) {
        // Guards the case where no share provider was found for the menu item.
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }
    // Builds the share intent for a video
    private Intent createShareIntent(VideoModel model) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The shared text joins the title, a watch link built from the video id and a store link
        // into one line.
        shareIntent.putExtra(Intent.EXTRA_TEXT,"Tonton "+model.getTitle()+" : "+
                "https://www.youtube.com/watch?v="+model.getVideoId()+
                " . Download Video Smile : "+
                "https://play.google.com/store/apps/details?id=com.smilevideo.khlohaalikom");
        return shareIntent;
    }

    //remove item
    public void removeItem(int position) {
        // The position must lie within the list, since List.remove(int) throws for an index out of
        // range; notifying only this removal lets later rows shift up.
        videos.remove(position);
        notifyItemRemoved(position);
    }

    //get all item counts
    @Override
    public int getItemCount() {
        return videos.size();
    }

    /**
     * Looks up each child view once per inflated row, so rebinding reuses these references instead
     * of searching the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mThumb, mLike, mPlay;
        public TextView mTextTitle,  mDesc, mMenuList;
        public NativeExpressAdView mAdView;

        public ViewHolder(View itemView) {
            super(itemView);
            mTextTitle = itemView.findViewById(R.id.title);
            mThumb = itemView.findViewById(R.id.thumb);
            mDesc = itemView.findViewById(R.id.desc);
            mLike = itemView.findViewById(R.id.like);
            mPlay = itemView.findViewById(R.id.play_button);
            mMenuList = itemView.findViewById(R.id.textViewOptions);
            mAdView = itemView.findViewById(R.id.adView);
        }

    }

    private void treatOnDataSelectedIfNecessary(View view, int position) {
        // Forwards the view and position only when a callback was given to the constructor.
        if (onDataSelected != null) {
            onDataSelected.onDataSelected(view, position);
        }
    }

    //callback for a selected item
    public interface OnDataSelected {
        void onDataSelected(View v, int position);
    }
}
