/*
 * Robolectric tests that seed the two caches with three videos and two apps, start MainActivity
 * and check the rows, the heart, play and share actions, the app list, adding and removing rows,
 * and which rows show an ad. Seeding happens in launch before the activity is built, because
 * onCreate parses the caches at once. Images go to a Picasso whose downloader only records URLs,
 * so thumbnail checks look at the requested URLs and at the colours shown before and after a load.
 * The JSON builders, the Picasso setup and waitFor are static so that NotificationJobTest can
 * reuse them.
 */
package com.galnetra.khlohaalikom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnetra.khlohaalikom.adapters.AppsAdapter;
import com.galnetra.khlohaalikom.adapters.VideoAdapter;
import com.galnetra.khlohaalikom.models.AppsModel;
import com.galnetra.khlohaalikom.models.VideoModel;
import com.google.gson.Gson;
import com.mikepenz.iconics.IconicsDrawable;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The tall screen lets every seeded row be laid out; row() relies on
 * findViewHolderForAdapterPosition, which gives null for a row that is not on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class MainActivityTest {

    /**
     * Three videos with ids 1 to 3, titles Kucing n, descriptions Lucu n and video ids vn;
     * NotificationJobTest compares cache strings to this text exactly.
     */
    static final String VIDEOS = "[" + video(1) + "," + video(2) + "," + video(3) + "]";
    static final String APPS = "[" + app(1) + "," + app(2) + "]";

    /** Image URLs that Picasso was asked for; the network is not reached, so every load fails. */
    static final List<String> requestedImages = Collections.synchronizedList(new ArrayList<String>());

    private Application context;
    private MainActivity activity;
    private RecyclerView list;

    /**
     * Keys match VideoModel's field names so Gson fills every field; video(2) gives title Kucing
     * 2, description Lucu 2 and videoId v2.
     */
    static String video(int id) {
        return "{\"id\":" + id + ",\"title\":\"Kucing " + id + "\",\"description\":\"Lucu " + id
                + "\",\"videoId\":\"v" + id + "\"}";
    }

    /**
     * Same for AppsModel; NotificationJobTest expects the market link to carry the package name
     * com.test.appN.
     */
    static String app(int id) {
        return "{\"id\":" + id + ",\"title\":\"App " + id + "\",\"description\":\"Game " + id
                + "\",\"imageThumb\":\"http://thumbs.test/" + id + ".png\",\"packageID\":\"com.test.app" + id + "\"}";
    }

    /**
     * Gives each test a Picasso of its own (the sandbox keeps statics, not loopers), whose
     * downloader records the URL and fails as it would with no network.
     */
    static void usePicassoWithoutNetwork(Context context) throws Exception {
        // The list is static and outlives each test, so it is emptied before the new Picasso is
        // set.
        requestedImages.clear();
        // Picasso.setSingletonInstance throws once a singleton exists, so the static field is
        // cleared by reflection first.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Picasso.setSingletonInstance(new Picasso.Builder(context).downloader(new Downloader() {
            @Override
            public Response load(Uri uri, int networkPolicy) throws IOException {
                // Recorded before throwing, so a test can still see which URL the adapter asked
                // for.
                requestedImages.add(uri.toString());
                throw new IOException("no network in tests");
            }

            @Override
            public void shutdown() {
            }
        }).build());
    }

    @Before
    public void launch() throws Exception {
        context = RuntimeEnvironment.getApplication();
        usePicassoWithoutNetwork(context);
        // commit finishes the write before the next line builds the activity that reads it.
        context.getSharedPreferences("myappvideoplaylist", Context.MODE_PRIVATE).edit()
                .putString("prefs.json.data", VIDEOS).putString("prefs.json.app", APPS).commit();
        // setup takes the activity through create, start and resume and makes it visible; idle
        // then runs the layout posted to the main looper so rows exist for row().
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.list);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and lets the app's own threads work until done holds, for 5 s at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // idleFor advances the looper clock and runs due tasks, while the sleep gives background
        // threads real time. On timeout it returns quietly, so callers assert the condition again
        // afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private View row(int position) {
        // Throws NullPointerException if the row at this position is not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private int iconColor(int position, int id) {
        // The heart and play icons are IconicsDrawable instances and are compared by their colour.
        return ((IconicsDrawable) ((ImageView) row(position).findViewById(id)).getDrawable()).getColor();
    }

    private List<String> favorites() {
        // Read through a new TinyDB, so from the default preferences, under the same key
        // MainActivity filters favourites by.
        return new TinyDB(context).getListString("prefs.fav.list");
    }

    private void showMenu(int itemId) {
        // clickMenuItem reaches onOptionsItemSelected and so showList; idle lays out the new
        // adapter's rows.
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    @Test
    public void videoListShowsEachCachedVideo() throws Exception {
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Kucing 2", text(1, R.id.title));
        assertEquals("Lucu 2", text(1, R.id.desc));
        assertEquals("\u22ee", text(1, R.id.textViewOptions));
        assertEquals(Color.GRAY, iconColor(1, R.id.like));
        assertEquals(context.getResources().getColor(R.color.colorPrimary), iconColor(1, R.id.play_button));

        ImageView thumb = (ImageView) row(1).findViewById(R.id.thumb);
        // The thumbnail is black before the load and red once the downloader has thrown; the
        // requested URL is built from videoId v2.
        assertEquals(Color.BLACK, ((ColorDrawable) thumb.getDrawable()).getColor());
        waitFor(() -> ((ColorDrawable) thumb.getDrawable()).getColor() == Color.RED);
        assertEquals(Color.RED, ((ColorDrawable) thumb.getDrawable()).getColor());
        assertTrue(requestedImages.contains("http://img.youtube.com/vi/v2/0.jpg"));
    }

    @Test
    public void heartAddsAndRemovesTheFavorite() {
        // The first click on row 1 stores v2 and turns the heart red; the second brings back gray
        // and an empty list, each click with its own toast.
        row(1).findViewById(R.id.like).performClick();
        assertEquals(Color.RED, iconColor(1, R.id.like));
        assertEquals(Arrays.asList("v2"), favorites());
        assertEquals("Video Kucing 2 ditambahkan ke favorite", ShadowToast.getTextOfLatestToast());

        row(1).findViewById(R.id.like).performClick();
        assertEquals(Color.GRAY, iconColor(1, R.id.like));
        assertTrue(favorites().isEmpty());
        assertEquals("Video Kucing 2 dihapus dari favorite", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favoriteListHoldsOnlyFavoritesAndDropsTakenBackOnes() {
        // Liking rows 0 and 2 stores v1 and v3, so the favourite list has two rows, with Kucing 3
        // second.
        row(0).findViewById(R.id.like).performClick();
        row(2).findViewById(R.id.like).performClick();
        showMenu(R.id.menu_favorite);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Kucing 3", text(1, R.id.title));
        assertEquals(Color.RED, iconColor(1, R.id.like));

        // Unliking row 0 of the favourite list drops it without another menu click, leaving only
        // v3.
        row(0).findViewById(R.id.like).performClick();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Kucing 3", text(0, R.id.title));
        assertEquals(Arrays.asList("v3"), favorites());

        showMenu(R.id.menu_video);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void playButtonOpensThePlayerOnThatVideo() {
        // The player is then built from the very intent the button sent, so extras and embed URL
        // are checked end to end.
        row(2).findViewById(R.id.play_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("v3", started.getStringExtra("intent.video.id"));
        assertEquals("Kucing 3", started.getStringExtra("intent.video.title"));
        assertEquals("Lucu 3", started.getStringExtra("intent.video.desc"));

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        assertEquals("Kucing 3", ((TextView) player.findViewById(R.id.title)).getText().toString());
        assertEquals("Lucu 3", ((TextView) player.findViewById(R.id.desc)).getText().toString());
        WebView web = (WebView) player.findViewById(R.id.player);
        assertEquals("https://www.youtube.com/embed/v3", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void shareMenuHandsTheVideoToTheChosenTarget() {
        // Registers one activity that accepts text/plain ACTION_SEND, so the share step has a
        // target to pick.
        ComponentName target = new ComponentName("com.test.chat", "com.test.chat.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(target, filter);

        row(1).findViewById(R.id.textViewOptions).performClick();
        // The first click picks the first entry of the row's options popup, the second the first
        // entry of the popup that follows, which is expected to reach the registered target.
        clickFirstItemOfLatestPopup();
        clickFirstItemOfLatestPopup();

        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertNotNull(shared);
        assertEquals(target, shared.getComponent());
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("Tonton Kucing 2 : https://www.youtube.com/watch?v=v2 . Download Video Smile : "
                        + "https://play.google.com/store/apps/details?id=com.smilevideo.khlohaalikom",
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void clickFirstItemOfLatestPopup() {
        shadowOf(Looper.getMainLooper()).idle();
        View content = shadowOf(context).getLatestPopupWindow().getContentView();
        // The popup content is either the ListView itself or a container whose first child is the
        // ListView.
        ListView items = content instanceof ListView ? (ListView) content
                : (ListView) ((android.view.ViewGroup) content).getChildAt(0);
        // Skipping header views makes this the first real item; the clicked view is built from the
        // adapter at that position.
        int position = items.getHeaderViewsCount();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appListShowsEachCachedApp() throws Exception {
        showMenu(R.id.menu_apps);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("App 2", text(1, R.id.title));
        assertEquals("Game 2", text(1, R.id.desc));
        waitFor(() -> requestedImages.contains("http://thumbs.test/2.png"));
        assertTrue(requestedImages.contains("http://thumbs.test/2.png"));
    }

    @Test
    public void addItemPutsARowOnTopAndRemoveItemTakesOneAway() {
        VideoAdapter videos = (VideoAdapter) list.getAdapter();
        // addItem puts Kucing 4 on top, giving 4, 1, 2, 3; removeItem(1) then drops Kucing 1, so
        // three rows remain and position 1 shows Kucing 2.
        videos.addItem(new Gson().fromJson(video(4), VideoModel.class));
        idle();
        assertEquals(4, videos.getItemCount());
        assertEquals("Kucing 4", text(0, R.id.title));
        videos.removeItem(1);
        idle();
        assertEquals(3, videos.getItemCount());
        assertEquals("Kucing 2", text(1, R.id.title));

        showMenu(R.id.menu_apps);
        AppsAdapter apps = (AppsAdapter) list.getAdapter();
        // Apps read 3, 1, 2 after addItem and 1, 2 after removeItem(0).
        apps.addItem(new Gson().fromJson(app(3), AppsModel.class));
        idle();
        assertEquals("App 3", text(0, R.id.title));
        apps.removeItem(0);
        idle();
        assertEquals(2, apps.getItemCount());
        assertEquals("App 1", text(0, R.id.title));
    }

    @Test
    public void adsShowOnVideoMultiplesOfThreeAndEvenApps() {
        // Positions count from 0 and ids from 1: video row 2 is id 3, and app row 1 is id 2.
        assertEquals(View.GONE, row(0).findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.adView).getVisibility());

        showMenu(R.id.menu_apps);
        assertEquals(View.GONE, row(0).findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void scrolledRowsShowAnAdOnlyOnAdRows() {
        // Forty rows of each make the list scroll, so rows get recycled and rebound; each jump
        // checks that a reused row shows its ad only on ad ids.
        StringBuilder videos = new StringBuilder(video(1)), apps = new StringBuilder(app(1));
        for (int id = 2; id <= 40; id++) {
            videos.append(",").append(video(id));
            apps.append(",").append(app(id));
        }
        // This write also reaches MainActivity's preference listener, but showMenu below picks
        // each list explicitly.
        context.getSharedPreferences("myappvideoplaylist", Context.MODE_PRIVATE).edit()
                .putString("prefs.json.data", "[" + videos + "]").putString("prefs.json.app", "[" + apps + "]").commit();
        for (int menu : new int[] {R.id.menu_video, R.id.menu_apps}) {
            showMenu(menu);
            for (int position : new int[] {39, 0, 20}) {
                list.scrollToPosition(position);
                idle();
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    // Id is adapter position plus one: position 20 gives id 21, an ad row for
                    // videos (21 % 3 == 0) but not for apps.
                    int id = list.getChildAdapterPosition(row) + 1;
                    boolean ad = menu == R.id.menu_video ? id % 3 == 0 : id % 2 == 0;
                    assertEquals("row " + id, ad ? View.VISIBLE : View.GONE, row.findViewById(R.id.adView).getVisibility());
                }
            }
        }
    }
}
