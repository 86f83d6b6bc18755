package com.lorvirex.dev.mplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import chartserver.ChartServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: runs the stand-in server of stubs/, points the address settings
 * at it, launches MainActivity, opens the chart given by -Dchart (1 to 11, default 1), waits for its
 * rows and prints the title and each row as shown. Run: mvn -q test -Dtest=Start -Dchart=5
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ChartServer server = new ChartServer();
        server.pointSettings();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = showChart(activity, Integer.getInteger("chart", 1));
        System.out.println(activity.getActionBar().getTitle());
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            System.out.println(((TextView) row.findViewById(R.id.mSongName)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.mArtistName)).getText() + " | "
                    + ((MusicChartItem) rows.getItemAtPosition(i)).mVideoId);
        }
        server.stop();
    }

    /**
     * Chooses the chart in the drawer, unless it is the first one, which the app opens by itself, and
     * runs the main looper until the chart has rows and no new one came for a second (at most 10 s).
     */
    static ListView showChart(MainActivity activity, int chart) throws InterruptedException {
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        if (chart > 1)
            drawer.performItemClick(drawer, chart - 1, chart - 1);
        ListView rows = null;
        int count = -1;
        long changed = System.currentTimeMillis(), end = changed + 10000;
        while (System.currentTimeMillis() < end && (count <= 0 || System.currentTimeMillis() - changed < 1000)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            // The support library wraps the fragment's ListView in a frame.
            rows = (ListView) ((ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView()).getChildAt(0);
            if (rows.getCount() != count) {
                count = rows.getCount();
                changed = System.currentTimeMillis();
            }
        }
        return rows;
    }
}
