package com.lorvirex.dev.mplayer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Shows one chart at a time; the navigation drawer lists the 11 charts, in section order.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Chart names of sections 1 to 11: nine Billboard feeds, then two Melon charts.
     */
    private static final String[] CHART_NAMES = {"hot-100", "rap-song", "digital-songs", "radio-songs",
            "united-kingdom-songs", "germany-songs", "france-songs", "canadian-hot-100", "japan-hot-100",
            "todaytopsongs", "realtime"};

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.navigation_drawer);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.chart_titles)));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        getActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null)
            selectItem(0);
    }

    private void selectItem(int position) {
        String name = CHART_NAMES[position];
        BaseFragment fragment = position < 9 ? BillFragment.newInstance(name) : MelonFragment.newInstance(name);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Called from the fragments' onAttach with the section number, 1 to 11.
     */
    public void onSectionAttached(int number) {
        getActionBar().setTitle(getResources().getStringArray(R.array.chart_titles)[number - 1]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(mDrawerList))
                mDrawerLayout.closeDrawer(mDrawerList);
            else
                mDrawerLayout.openDrawer(mDrawerList);
            return true;
        }
        if (item.getItemId() == R.id.action_play_all) {
            ((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container)).playAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
