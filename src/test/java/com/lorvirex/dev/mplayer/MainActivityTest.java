package com.lorvirex.dev.mplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import chartserver.ChartServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static ChartServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ChartServer();
        server.pointSettings();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Lets the drawer's slide run to its end. Robolectric draws no frames, and the drawer moves in
     * computeScroll, which each frame calls: the first frame after the slide's time ends it, the
     * second reports it settled.
     */
    private static void settle(DrawerLayout drawerLayout) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawerLayout.computeScroll();
        drawerLayout.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensChartOneAndSwitchesChartsFromTheDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] titles = activity.getResources().getStringArray(R.array.chart_titles);
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertEquals(11, drawer.getCount());
        assertEquals(titles[0], activity.getActionBar().getTitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BillFragment);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(drawerLayout);
        assertTrue(drawerLayout.isDrawerOpen(drawer));

        // Every section reports its own number from onAttach, so each title is its own chart's.
        for (int n = 11; n >= 1; n--) {
            drawer.performItemClick(drawer, n - 1, n - 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(titles[n - 1], activity.getActionBar().getTitle());
            assertEquals(n >= 10 ? MelonFragment.class : BillFragment.class,
                    activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        }
        drawer.performItemClick(drawer, 4, 4);
        settle(drawerLayout);
        assertEquals("Billboard UK Songs", activity.getActionBar().getTitle());
        assertFalse(drawerLayout.isDrawerOpen(drawer));
    }

    private static List<String> shown(ListView rows, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++)
            texts.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(id)).getText().toString());
        return texts;
    }

    @Test
    public void billboardChartListsEntriesWithAVideoInRankOrder() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = Start.showChart(activity, 1);
        assertEquals("Billboard Hot 100", activity.getActionBar().getTitle());
        // Rank 3 has no video; the feed lists rank 2 before rank 1.
        assertEquals(Arrays.asList("1 . Northern Static", "2 . Paper Lanterns", "4 . Slow Comet"), shown(rows, R.id.mSongName));
        assertEquals(Arrays.asList("The Quiet Hours", "Mira Vale", "Ada Reyes"), shown(rows, R.id.mArtistName));
    }

    @Test
    public void melonChartJoinsArtistsAsTheCodeDoes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = Start.showChart(activity, 10);
        assertEquals("Melon Today Top Songs", activity.getActionBar().getTitle());
        assertEquals(Arrays.asList("1 . Blue Hour", "2 . 봄날의 기억"), shown(rows, R.id.mSongName));
        assertEquals(Arrays.asList("HanaJin", "한소리"), shown(rows, R.id.mArtistName));
    }

    @Test
    public void recreatedActivityShowsTheSameChart() throws Exception {
        for (int chart : new int[] {5, 10}) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            List<String> songs = shown(Start.showChart(controller.get(), chart), R.id.mSongName);
            String title = controller.get().getActionBar().getTitle().toString();
            // The system rebuilds the fragment through its empty constructor, as after a rotation.
            MainActivity activity = controller.recreate().get();
            assertEquals(title, activity.getActionBar().getTitle());
            // Chart 1 chooses nothing in the drawer: this waits for the chart that the rebuilt fragment loads.
            assertEquals(songs, shown(Start.showChart(activity, 1), R.id.mSongName));
        }
    }

    @Test
    public void rowShowsTheThumbnailThatTheServerServed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = Start.showChart(activity, 11);
        ImageView image = (ImageView) rows.getChildAt(1).findViewById(R.id.mImg);
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric's legacy graphics keep an image's size, not its pixels.
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap(), served = BitmapFactory.decodeFile("stubs/thumb.png");
        assertEquals(served.getWidth() + "x" + served.getHeight(), shown.getWidth() + "x" + shown.getHeight());
    }

    @Test
    public void tappingARowPlaysThatSong() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = Start.showChart(activity, 1);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals("Paper Lanterns", ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(YouTubeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Arrays.asList("hotvid00002"), intent.getStringArrayListExtra("list"));
    }

    @Test
    public void playAllPlaysEveryListedSongInRankOrder() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.showChart(activity, 11);
        shadowOf(activity).clickMenuItem(R.id.action_play_all);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Arrays.asList("mlvid000011", "mlvid000012"), intent.getStringArrayListExtra("list"));
        YouTubeActivity player = Robolectric.buildActivity(YouTubeActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.youtube.com/embed/mlvid000011?playlist=mlvid000012", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void playAllWithNoRowClosesThePlayer() {
        // Nothing listens on port 1, so the chart request fails and no row arrives.
        System.setProperty("mplayer.billboard", "http://127.0.0.1:1");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(activity).clickMenuItem(R.id.action_play_all);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(0, intent.getStringArrayListExtra("list").size());
            assertTrue(Robolectric.buildActivity(YouTubeActivity.class, intent).setup().get().isFinishing());
        } finally {
            server.pointSettings();
        }
    }

    @Test
    public void waitDialogShowsWhileAChartLoadsAndClosesAfterFiveSeconds() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please wait while loading...", shadowOf(dialog).getMessage());
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
