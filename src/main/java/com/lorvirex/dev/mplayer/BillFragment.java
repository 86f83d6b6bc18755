/*
 * Shows one music chart as a list: the chart feed named in the arguments is fetched and parsed,
 * and each entry starts its own YouTube search, whose first hit supplies a video id and a
 * thumbnail. ParseSiteData stores each entry in mHashMap under its rank text, and the search reply
 * looks that rank up and hands the finished row to ListViewAdapter, which re-sorts on every add.
 * Rows therefore appear one at a time as searches return, and an entry whose search fails or finds
 * nothing never shows. Tapping a row, or calling playAll, starts YouTubeActivity with a "list"
 * extra of video ids.
 */
package com.lorvirex.dev.mplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BillFragment extends BaseFragment {

    ProgressDialog dialog;
    static DrawableManager DM = new DrawableManager();

    /**
     * Created in onCreateView; it is the only store of visible rows, and the search callbacks fill
     * it.
     */
    private ListViewAdapter mAdapter = null;
    private ListView mListView = null;
    private ArrayList<String> mSongNameList = null;
    /**
     * Chart items keyed by rank text; ParseSiteData fills it and each search reply reads it back
     * by the same key, so a repeated rank replaces the earlier item.
     */
    private HashMap<String, MusicChartItem> mHashMap = new HashMap<String, MusicChartItem>();
    /**
     * Last path segment of the chart feed URL, read from the arguments in onAttach, which also maps
     * it to a drawer section number.
     */
    private String mChartName = "";
    /**
     * The chart name goes in the fragment arguments, so an instance that the system rebuilds after a
     * rotation or restore still knows its chart.
     */
    public static BillFragment newInstance(String name) {

        BillFragment fragment = new BillFragment();
        fragment.SetChartName(name);

        return fragment;
    }

    /**
     * Stores the name under "chart_name", the key onAttach reads back.
     */
    private void SetChartName(String name){
        Bundle args = new Bundle();
        args.putString("chart_name", name);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The list is built in code rather than inflated, and it is the fragment's whole view.
        mListView = new ListView(getActivity());
        mAdapter = new ListViewAdapter(getActivity().getBaseContext());
        mListView.setAdapter(mAdapter);

        mSongNameList = new ArrayList<String>();

        // The wait dialog goes up before the chart request starts; both run again each time the
        // view is recreated.
        timeThread();
        RequestBillboardChart();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(getActivity(), ((MusicChartItem) mAdapter.getItem(position)).mSongName, Toast.LENGTH_SHORT).show();
                // Opens the player with a one-element list under "list", the same extra that
                // playAll fills with every id.
                Intent intent = new Intent(getActivity(), YouTubeActivity.class);
                ArrayList<String> videoIDList = new ArrayList<String>();
                videoIDList.add(((MusicChartItem) mAdapter.getItem(position)).mVideoId);
                intent.putExtra("list", videoIDList);
                startActivity(intent);
            }
        });

        return mListView;
    }

    /**
     * Collects video ids in the adapter's current sorted order, so only rows whose search has
     * already returned are included; with none loaded the extra is an empty list.
     */
    public void playAll(){
        Intent i = new Intent(getActivity(), YouTubeActivity.class);
        ArrayList<String> videoIDList = new ArrayList<String>();

        for(int id = 0; id < mListView.getCount(); id++)
            videoIDList.add(((MusicChartItem) mAdapter.getItem(id)).mVideoId);

        i.putExtra("list", videoIDList);
        startActivity(i);
    }

    /**
     * Shows a cancelable indeterminate dialog and closes it from a background thread after a fixed
     * 5000 ms, whether or not loading has finished; the user may also dismiss it earlier.
     */
    public void timeThread()
    {
        dialog = new ProgressDialog(getActivity());
        dialog.setTitle("Wait...");
        dialog.setMessage("Please wait while loading...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.show();

        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(5000);
                }
                catch(Throwable t)
                {
                    t.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        t.start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Arguments must come from newInstance, since getArguments returns null otherwise.
        // Example: "rap-song" reports section 2, while a name not listed makes no
        // onSectionAttached call; for listed names the host must be a MainActivity.
        mChartName = getArguments().getString("chart_name");
        if(mChartName.equals("hot-100"))
            ((MainActivity) activity).onSectionAttached(1);
        else if(mChartName.equals("rap-song"))
            ((MainActivity) activity).onSectionAttached(2);
        else if(mChartName.equals("digital-songs"))
            ((MainActivity) activity).onSectionAttached(3);
        else if(mChartName.equals("radio-songs"))
            ((MainActivity) activity).onSectionAttached(4);
        else if(mChartName.equals("united-kingdom-songs"))
            ((MainActivity) activity).onSectionAttached(5);
        else if(mChartName.equals("germany-songs"))
            ((MainActivity) activity).onSectionAttached(6);
        else if(mChartName.equals("france-songs"))
            ((MainActivity) activity).onSectionAttached(7);
        else if(mChartName.equals("canadian-hot-100"))
            ((MainActivity) activity).onSectionAttached(8);
        else if(mChartName.equals("japan-hot-100"))
            ((MainActivity) activity).onSectionAttached(9);
    }

    private void RequestBillboardChart() {

        AsyncHttpClient client = new AsyncHttpClient();
        // A failed request or parser setup shows a message; an exception inside the parse loop is
        // swallowed, so a malformed feed leaves the list empty or partly filled.
        client.get(System.getProperty("mplayer.billboard", "http://www.billboard.com") + "/rss/charts/" + mChartName, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess (int statusCode, Header[] headers, byte[] responseBody){

                // The body is decoded with the default charset, then re-encoded as UTF-8 and read
                // by an InputStreamReader that uses the default charset.
                String site = new String(responseBody, 0, responseBody.length);
                try {
                    InputStream is = new ByteArrayInputStream(site.getBytes("UTF-8"));
                    ParseSiteData(is);
                }catch (Exception ex){
                    Toast.makeText(mListView.getContext(), "Could not load the chart", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure (int statusCode, Header[] headers, byte[] responseBody,
                                   Throwable error){

                // A network or HTTP error shows the same message, and no parse is attempted.
                Toast.makeText(mListView.getContext(), "Could not load the chart", Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Walks the feed as a small state machine: a start tag named artist, chart_item_title or
     * rank_this_week arms cur_state, and the next text event is read under that state. The rank
     * text closes an entry, so within an item the artist and title must come before the rank.
     */
    private void ParseSiteData(InputStream is) throws XmlPullParserException, IOException {

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new InputStreamReader(is));// Read the xml file

        if(parser == null)
            return;

        final int ARTIST = 1;
        final int SONG_TITLE = 2;
        final int RANK = 3;
        int cur_state = 0;

        // These carry over between items: an entry lacking a title or artist reuses the last one
        // seen, or null at the start.
        String song = null, artist = null;

        try {
            int parserEvent = parser.getEventType();

            while (parserEvent != XmlPullParser.END_DOCUMENT) {// Parse until end of document

                switch (parserEvent) {
                    case XmlPullParser.START_TAG:// Start of element
                        String startTag = parser.getName();// Get the name of the start tag
                        if (startTag.equals("artist"))
                            cur_state = ARTIST;
                        else if (startTag.equals("chart_item_title"))
                            cur_state = SONG_TITLE;
                        else if (startTag.equals("rank_this_week"))
                            cur_state = RANK;

                        break;
                    case XmlPullParser.END_TAG:// End of element
                        break;
                    case XmlPullParser.TEXT:// Text between elements
                        if (cur_state == ARTIST)
                            artist = parser.getText().trim();
                        else if(cur_state == SONG_TITLE)
                            song = parser.getText().trim();
                        else if(cur_state == RANK){
                            String rank = parser.getText().trim();

                            MusicChartItem item = new MusicChartItem();
                            // A non-numeric rank throws here, which ends the whole loop; entries
                            // read before it keep their pending searches.
                            item.mRank = Integer.parseInt(rank);
                            item.mArtistName = artist;
                            item.mSongName = song;

                            mHashMap.put(rank, item);
                            // Example: artist "A", title "S" and rank "7" store an item under "7"
                            // and search YouTube for "S"; the artist is not part of the query.
                            GetYoutubeData(song, rank);
                        }
                        // Every text event disarms the state, so only the text directly after an
                        // armed tag counts.
                        cur_state = 0;
                        break;
                }
                parserEvent = parser.next(); // Jump to next element: either text, end tag or start tag
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Searches by song title, asks for one result, and tags the request with the rank so the reply
     * can find its item in mHashMap.
     */
    private void GetYoutubeData(String search, String rank){

        String encodedSearch = "";
        try {
            // If encoding fails, the query stays empty.
            encodedSearch = URLEncoder.encode(search, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The base host comes from the mplayer.youtube system property when it is set, otherwise
        // from the default shown.
        String url = System.getProperty("mplayer.youtube", "https://www.googleapis.com") + "/youtube/v3/search?part=snippet&key=YOUR_API_KEY&maxResults=1&q=" + encodedSearch;

        AsyncHttpClient client = new AsyncHttpClient();

        // The rank goes along with the request so the response can be matched to its chart item
        final RequestParams params = new RequestParams();
        params.put("rank", rank);

        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String site = new String(responseBody, 0, responseBody.length);

                String strParam = params.toString();

                // Stripping "rank=" from the parameter string leaves the rank text, for example
                // "rank=7" becomes "7", which is the key ParseSiteData used.
                MusicChartItem item = mHashMap.get(strParam.replaceAll("rank=", ""));

                try {
                    JSONObject object = new JSONObject(site);
                    JSONArray items = object.getJSONArray("items");

                    // Only the first search result is used
                    if (items.length() > 0) {

                        // Reads items[0].id.videoId and items[0].snippet.thumbnails.default.url;
                        // any missing key throws JSONException, which is logged, and the entry is
                        // never added.
                        JSONObject c = items.getJSONObject(0);
                        JSONObject videoIdObj = c.getJSONObject("id");
                        String videoId = videoIdObj.getString("videoId");

                        JSONObject videoDetailObject = c.getJSONObject("snippet");
                        JSONObject videoImaObject = videoDetailObject.getJSONObject("thumbnails");
                        JSONObject videoDefaultImgObject = videoImaObject.getJSONObject("default");
                        String url = videoDefaultImgObject.getString("url");

                        String title = videoDetailObject.getString("title");
                        // addItem parses the rank text again and re-sorts, so the order in which
                        // replies arrive does not matter.
                        mAdapter.addItem(item.mSongName, item.mArtistName, strParam.replaceAll("rank=", ""), url, videoId);
                    }

                } catch (JSONException e) {
                    Log.d("JSONException", "Parse Error" + e.toString());
                }

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){

                // Only logs the failure; the entry stays out of the list.
                if (responseBody == null){
                    Log.d("onFailure()", "responseBody == null");
                }else {
                    String site = new String(responseBody, 0, responseBody.length);
                    Log.d("onFailure()", site);
                }
            }
        });

    }

    /**
     * Holds the finished rows in mListData, re-sorting by MusicChartItem.rankComparator on each
     * add and refreshing the list after every change.
     */
    private class ListViewAdapter extends BaseAdapter {
        private Context mContext = null;
        private ArrayList<MusicChartItem> mListData = new ArrayList<MusicChartItem>();

        public ListViewAdapter(Context mContext) {
            super();
            this.mContext = mContext;
        }

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public Object getItem(int position) {
            return mListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when a sort moves a row.
            return position;
        }

        /**
         * Builds a fresh item instead of reusing the one in mHashMap, so the thumbnail URL and
         * video id exist only in the list copy.
         */
        public void addItem(final String mTitle, final String mArtist, String mRank, final String mUrl, final String videoId) {
            MusicChartItem addInfo = new MusicChartItem();
            addInfo.mSongName = mTitle;
            addInfo.mArtistName = mArtist;
            addInfo.mUrl = mUrl;
            addInfo.mVideoId = videoId;
            addInfo.mRank = Integer.parseInt(mRank);

            mListData.add(addInfo);

            // Each add re-sorts and refreshes the view, since replies arrive in any order.
            sort();
        }

        public void remove(int position){
            mListData.remove(position);
            dataChange();
        }

        public void sort() {
            Collections.sort(mListData, MusicChartItem.rankComparator);
            dataChange();
        }

        public void dataChange() {
            // Notifies through the fragment's mAdapter field, which onCreateView set to this
            // adapter.
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates the row and looks up its child views only for a new row; recycled rows
            // reuse the holder kept in the tag.
            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.songlistview_item, null);

                holder.mSongName = (TextView) convertView.findViewById(R.id.mSongName);
                holder.mArtistName = (TextView) convertView.findViewById(R.id.mArtistName);
                holder.mThumbnail = (ImageView) convertView.findViewById(R.id.mImg);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MusicChartItem mData = mListData.get(position);

            // Example: rank 7 with title "S" shows "7 . S".
            holder.mSongName.setText(String.valueOf(mData.mRank) + " . " + mData.mSongName);
            holder.mArtistName.setText(mData.mArtistName);

            String url = mData.mUrl;

            // Splits the thumbnail URL at its last slash: only the part after it is
            // percent-encoded, as EUC-KR bytes with + turned into %20, and the base is kept as is.
            // A URL with no slash leaves sUrl empty and encodes the whole string.
            String sUrl = url.substring(0, url.lastIndexOf("/")+1);
            String eUrl = url.substring(url.lastIndexOf("/")+1, url.length());

            try {
                eUrl = URLEncoder.encode(eUrl, "EUC-KR").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String new_url = sUrl+eUrl;

            DM.fetchDrawableOnThread(new_url, holder.mThumbnail);

            return convertView;
        }
    }

    /**
     * Row view references, created once per inflated row and kept in that row's tag.
     */
    private class ViewHolder {
        public TextView mSongName;
        public TextView mArtistName;
        public ImageView mThumbnail;
    }

}
