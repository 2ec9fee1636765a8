/*
 * Builds one list at a time from JSON caches kept in the "myappvideoplaylist" preferences: all
 * cached videos, those videos narrowed to favourite ids, or the cached apps. Each cache is parsed
 * with Gson into models and handed to a new adapter. menuId records which list is up, and both the
 * options menu and the preference listener go through showList, so a cache change redraws the same
 * choice. Favourite ids come from TinyDB, which reads the default preferences, not this file.
 * onCreate draws the first list, then registers the listener and starts the two services.
 */
package com.galnetra.khlohaalikom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.galnetra.khlohaalikom.adapters.AppsAdapter;
import com.galnetra.khlohaalikom.adapters.VideoAdapter;
import com.galnetra.khlohaalikom.models.AppsModel;
import com.galnetra.khlohaalikom.models.VideoModel;
import com.galnetra.khlohaalikom.services.AppNotificationJob;
import com.galnetra.khlohaalikom.services.NotificationJob;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: shows the cached videos, the favourite videos or the apps, as the options menu picks,
 * and starts the two jobs that refresh those caches.
 */
public class MainActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private RecyclerView mRecyclerView;
    private SharedPreferences mSharedPrefs;
    private TinyDB tinyDB;
    /**
     * Last list shown; starts on the video list and is kept so that a cache change redraws the
     * list the user picked.
     */
    private int menuId = R.id.menu_video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mRecyclerView = (RecyclerView) findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The tests seed and read this same file by name, so the name has to match wherever it is
        // used.
        mSharedPrefs = getSharedPreferences("myappvideoplaylist", Context.MODE_PRIVATE);
        tinyDB = new TinyDB(this);

        // Drawn from whatever is cached now; with nothing cached the list is empty until a write
        // to this file calls onSharedPreferenceChanged.
        showList(menuId);
        // A job that rewrites a cache makes the current list show the new data.
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
        // Both are plain started services; NotificationJobTest picks up their intents from these
        // calls.
        startService(new Intent(this, NotificationJob.class));
        startService(new Intent(this, AppNotificationJob.class));
    }

    @Override
    protected void onDestroy() {
        // Once unregistered, later cache writes no longer rebuild this activity's list.
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key in this file, not only the two caches, rebuilds the whole adapter from scratch.
        showList(menuId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        showList(item.getItemId());
        return true;
    }

    /**
     * Stores menuId first, so later preference changes redraw this choice. Any id other than apps
     * and favourite falls through to the full video list.
     */
    private void showList(int menuId) {
        this.menuId = menuId;
        if (menuId == R.id.menu_apps) {
            List<AppsModel> apps = parse("prefs.json.app", AppsModel.class);
            mRecyclerView.setAdapter(new AppsAdapter(this, null, apps, 0));
            return;
        }
        List<VideoModel> videos = parse("prefs.json.data", VideoModel.class);
        int state = 0;
        // Keeps cache order, not favourite order: with cache v1, v2, v3 and favourites [v3, v1]
        // the result is v1, v3, and an id listed twice still adds its video once.
        if (menuId == R.id.menu_favorite) {
            List<String> favorites = tinyDB.getListString("prefs.fav.list");
            List<VideoModel> favoriteVideos = new ArrayList<>();
            for (VideoModel video : videos) {
                if (favorites.contains(video.getVideoId())) {
                    favoriteVideos.add(video);
                }
            }
            videos = favoriteVideos;
            state = 1;
        }
        mRecyclerView.setAdapter(new VideoAdapter(this, null, videos, tinyDB, state));
    }

    /**
     * Parses the JSON array cached under key as the jobs do: no cache or an unparseable one gives
     * an empty list.
     */
    private <T> List<T> parse(String key, Class<T> type) {
        List<T> list = new ArrayList<>();
        try {
            // With no cache, the empty default makes the JSONArray constructor throw, which is
            // caught below and leaves the list empty.
            JSONArray array = new JSONArray(mSharedPrefs.getString(key, ""));
            Gson gson = new Gson();
            for (int i = 0; i < array.length(); i++) {
                // Each element is written back to JSON text and read by Gson, which matches keys
                // to the model's field names.
                list.add(gson.fromJson(array.get(i).toString(), type));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
