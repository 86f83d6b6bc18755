/*
 * Shows a music chart as a list: it fetches up to 100 chart entries as JSON, then runs one YouTube
 * search per entry and adds a row built from the first result's video id and thumbnail. Parsed
 * entries wait in mHashMap, keyed by their rank string, until the matching search response
 * arrives. The adapter then builds a row from that map entry and re-sorts its rows by rank. Row
 * clicks and playAll hand the collected video ids to YouTubeActivity under the "list" extra.
 * onAttach reads the chart name before onCreateView builds the request URL from it.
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

public class MelonFragment extends BaseFragment {
	/*
	 * Loads the thumbnails of the list rows.
	 */
	static DrawableManager DM = new DrawableManager();
	ProgressDialog dialog;
	private ListViewAdapter mAdapter = null;
	private ListView mListView = null;
	private ArrayList<String> mSongNameList = null;
	/**
	 * Maps a rank string such as "7" to its parsed entry; the search callback reads it to rebuild
	 * the row.
	 */
	private HashMap<String, MusicChartItem> mHashMap = new HashMap<String, MusicChartItem>();
	private String mChartName = "";

	/**
	 * Returns a new instance of this fragment for the given chart name.
	 */
	public static MelonFragment newInstance(String name) {
		MelonFragment fragment = new MelonFragment();
		fragment.SetChartName(name);
		Log.d("newInstance()", "called");
		return fragment;
	}

	public MelonFragment() {
	}

	/**
	 * Stores the name in the arguments bundle rather than a field, so onAttach can read it again
	 * after the fragment is recreated.
	 */
	private void SetChartName(String name) {
		Bundle args = new Bundle();
		args.putString("chart_name", name);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mListView = new ListView(getActivity());

		mAdapter = new ListViewAdapter(getActivity().getBaseContext());

		mListView.setAdapter(mAdapter);

		mSongNameList = new ArrayList<String>();

		// The dialog closes on a timer, not when the chart finishes loading.
		timeThread();
		// request the chart json
		RequestMelonChart();

		// Opens the player with a one-element list holding only the clicked row's video id.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Toast.makeText(
						getActivity(),
						((MusicChartItem) mAdapter.getItem(position)).mSongName,
						Toast.LENGTH_SHORT).show();

				Intent intent = new Intent(getActivity(),
						YouTubeActivity.class);
				ArrayList<String> videoIDList = new ArrayList<String>();
				videoIDList.add(((MusicChartItem) mAdapter.getItem(position)).mVideoId);
				intent.putExtra("list", videoIDList);
				startActivity(intent);
			}
		});
		return mListView;
	}

	/**
	 * Shows a cancelable spinner, then has a background thread sleep 5000 ms and dismiss it.
	 */
	public void timeThread() {
		dialog = new ProgressDialog(getActivity());
		dialog.setTitle("Wait...");
		dialog.setMessage("Please wait while loading...");

		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.show();

		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(5000);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				dialog.dismiss();
			}
		}).start();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Read from the arguments, which the system keeps when it rebuilds the fragment.
		mChartName = getArguments().getString("chart_name");

		// Requires the fragment to be made through newInstance; without the "chart_name" argument,
		// getArguments() returns null. "todaytopsongs" selects section 10; any other name selects
		// 11.
		if (mChartName.equals("todaytopsongs"))
			((MainActivity) activity).onSectionAttached(10);
		else
			((MainActivity) activity).onSectionAttached(11);
	}

	private class ViewHolder {
		public TextView mSongName;
		public TextView mArtistName;
		public ImageView mThumbnail;
	}

	private class ListViewAdapter extends BaseAdapter {
		private Context mContext = null;
		/**
		 * Stays sorted by mRank after every addItem.
		 */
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
			return position;
		}

		/**
		 * mRank must be a decimal integer string, or Integer.parseInt throws. Rows arrive in the
		 * order the search responses finish, so the list is re-sorted on each insert.
		 */
		public void addItem(final String mTitle, final String mArtist, final String mRank,
				final String mUrl, String videoId) {
			MusicChartItem addInfo = new MusicChartItem();
			addInfo.mSongName = mTitle;
			addInfo.mArtistName = mArtist;
			addInfo.mUrl = mUrl;
			addInfo.mVideoId = videoId;
			addInfo.mRank = Integer.parseInt(mRank);
			mListData.add(addInfo);

			sort();
		}

		public void remove(int position) {
			mListData.remove(position);
			dataChange();
		}

		public void sort() {
			Collections.sort(mListData, MusicChartItem.rankComparator);
			dataChange();
		}

		/**
		 * mAdapter is this same adapter, so this refreshes the list that shows mListData.
		 */
		public void dataChange() {
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflated rows are reused, and the holder in the view's tag saves repeated
			// findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();

				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.songlistview_item, null);

				holder.mSongName = (TextView) convertView
						.findViewById(R.id.mSongName);
				holder.mArtistName = (TextView) convertView
						.findViewById(R.id.mArtistName);
				holder.mThumbnail = (ImageView) convertView
						.findViewById(R.id.mImg);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MusicChartItem mData = mListData.get(position);

			holder.mSongName.setText(String.valueOf(mData.mRank) + " . "
					+ mData.mSongName);
			holder.mArtistName.setText(mData.mArtistName);

			String url = mData.mUrl;

			// encode the file name part of the thumbnail url
			String sUrl = url.substring(0, url.lastIndexOf("/") + 1);
			// Only the text after the last "/" is encoded in EUC-KR, and each "+" becomes "%20".
			// For example ".../a b.jpg" becomes ".../a%20b.jpg". If the URL has no "/", sUrl is
			// empty and the whole URL is encoded.
			String eUrl = url.substring(url.lastIndexOf("/") + 1, url.length());
			try {
				eUrl = URLEncoder.encode(eUrl, "EUC-KR");
				eUrl = eUrl.replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String new_url = sUrl + eUrl;

			// Fetches the image in the background into this row's ImageView.
			DM.fetchDrawableOnThread(new_url, holder.mThumbnail);
			return convertView;
		}
	}

	/**
	 * The host can be overridden with the "mplayer.melon" system property. The request asks for
	 * page 1 with up to 100 entries of the chart named by mChartName.
	 */
	private void RequestMelonChart() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		Log.d("onSuccess()", "called billboard");
		params.put("appKey", "YOUR_SKPLANET_APP_KEY");

		client.get(System.getProperty("mplayer.melon", "http://apis.skplanetx.com") + "/melon/charts/" + mChartName + "?version=1&page=1&count=100", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						Log.d("onSuccess()-length", "-" + responseBody.length);
						String str = new String(responseBody, 0,
								responseBody.length);

						Log.d("onSuccess()", str);

						// Any exception thrown while parsing, including a bad rank number, is only
						// logged, so the list may stay partly filled.
						try {
							// 파싱
							ParseMelon(str);
						} catch (Exception e) {
							Log.d("onSuccess()", e.toString());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if (responseBody == null) {
							Log.d("onFailure()", "responseBody == null");
						} else {
							String str = new String(responseBody, 0,
									responseBody.length);
							Log.d("onFailure()", str);
						}
						// Uses the list view's context for the toast.
						Toast.makeText(mListView.getContext(), "Could not load the chart", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Expects the path melon.songs.song[]. Each song has songName and currentRank, plus
	 * artists.artist[] with an artistName each. Each song fires its own YouTube request, so one
	 * response becomes many async calls.
	 */
	private void ParseMelon(String source) {
		String songName, artistName, rank;
		String artistList;

		JSONObject jsonObject;
		JSONObject jsonMChar;
		JSONObject jsonSongs;
		JSONObject jsonArtists;
		JSONArray jsonSong;
		JSONArray jsonArtist;

		try {
			jsonObject = new JSONObject(source);

			Log.d("onSuccess()-mchar", jsonObject.toString());

			jsonMChar = jsonObject.getJSONObject("melon");
			jsonSongs = jsonMChar.getJSONObject("songs");

			Log.d("onSuccess()-mchar", jsonMChar.toString());
			Log.d("onSuccess()-songs", jsonSongs.toString());

			jsonSong = jsonSongs.getJSONArray("song");

			// A JSONException stops the loop. Songs handled before it have already stored their
			// map entries and sent their searches.
			for (int i = 0; i < jsonSong.length(); i++) {
				JSONObject temp = jsonSong.getJSONObject(i);

				// 노래 이름 저장
				songName = temp.getString("songName");
				Log.d("onSuccess() - songName", songName);
				rank = temp.getString("currentRank");

				// a song can have several artists; their names are joined
				jsonArtists = temp.getJSONObject("artists");
				jsonArtist = jsonArtists.getJSONArray("artist");
				artistList = new String();

				for (int j = 0; j < jsonArtist.length(); j++) {
					temp = jsonArtist.getJSONObject(j);

					Log.d("onSuccess() - artist", temp.getString("artistName"));
					artistName = temp.getString("artistName");

					// Names are appended one after another with no separator.
					artistList = artistList + artistName;
				}
				MusicChartItem item = new MusicChartItem();
				item.mRank = Integer.parseInt(rank);// rank
				item.mArtistName = artistList;
				item.mSongName = songName;
				// A duplicate rank string overwrites the earlier entry.
				mHashMap.put(rank, item);

				GetYoutubeData(songName, rank);
			}
		} catch (JSONException e) {
			Log.d("JSONException", "Parse Error" + e.toString());
		}
	}

	/**
	 * Reads an XML chart and fills the same map as ParseMelon, using the text of the artist,
	 * chart_item_title and rank_this_week elements.
	 */
	private void ParseSiteData(InputStream is) throws XmlPullParserException, IOException {
		
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new InputStreamReader(is));

		if (parser == null) {
			Log.d("parseSiteData", "Paser Object is null");
		} else {

			int parserEvent = 0;
			// Set to 1, 2 or 3 by the last matching start tag. It tells the next TEXT event which
			// value it holds.
			int tag_identifier = 0;
			String title = null, artist = null;

			try {
				parserEvent = parser.getEventType();

				while (parserEvent != XmlPullParser.END_DOCUMENT)
				{
					switch (parserEvent) {
					case XmlPullParser.START_TAG:
						String tag = parser.getName();

						if (tag.equals("artist")) { 
							tag_identifier = 1;
						} else if (tag.equals("chart_item_title")) {
							tag_identifier = 2;
						} else if (tag.equals("rank_this_week")) {
							tag_identifier = 3;
						}

						break;// start_tag end

					case XmlPullParser.TEXT:
						if (tag_identifier == 1) {
							artist = parser.getText().trim();// 아티스트 이름
						} else if (tag_identifier == 2) {
							title = parser.getText().trim();// 노래 이름
						} else if (tag_identifier == 3)// 랭킹
						{
							// A rank closes one entry, using the most recent artist and title. So
							// the feed must give those before rank_this_week within each item.
							String rank = parser.getText().trim();

							Log.d("onSuccess()", "rank:" + rank + "");
							Log.d("onSuccess()", "title:" + title + "");
							Log.d("onSuccess()", "artist:" + artist + "");

							MusicChartItem item = new MusicChartItem();							
							item.mRank = Integer.parseInt(rank);//rank
							item.mArtistName = artist;
							item.mSongName= title;
							mHashMap.put(rank, item);
							GetYoutubeData(title, rank);
						} else {
							tag_identifier = 0;
						}
						// Reset after every text event, so later whitespace or other text cannot
						// overwrite the values.
						tag_identifier = 0;
						break;
					}
					parserEvent = parser.next();
				}
			} catch (Exception e) {
				Log.d("BusStationXMLParser", e.getMessage());
			}
		}
	}

	/**
	 * Collects every row's video id in list order, which is rank order.
	 */
	@Override
	public void playAll() {
		Intent intent = new Intent(getActivity(), YouTubeActivity.class);
		ArrayList<String> videoIDList = new ArrayList<String>();
		for (int i = 0; i < mListView.getCount(); i++) {
			videoIDList.add(((MusicChartItem) mAdapter.getItem(i)).mVideoId);
		}

		intent.putExtra("list", videoIDList);
		startActivity(intent);

	}

	// looks up the first YouTube search result for the keyword and adds it to the list.
	private void GetYoutubeData(String keyword, String rank) {

		String encodeKeyword = "";
		try {
			encodeKeyword = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// The host can be overridden with the "mplayer.youtube" system property. maxResults=1
		// limits the search to its top match.
		String uri = System.getProperty("mplayer.youtube", "https://www.googleapis.com") + "/youtube/v3/search?part=snippet&key=YOUR_YOUTUBE_API_KEY&maxResults=1&q="
				+ encodeKeyword;

		AsyncHttpClient client = new AsyncHttpClient();
		final RequestParams params = new RequestParams();

		// The rank is sent as an extra query parameter. The same params object is read again in
		// the callback to find which entry this response belongs to.
		params.put("rank", rank);

		client.get(uri, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				Log.d("onSuccess()param", params.toString());
				String str = new String(responseBody, 0, responseBody.length);

				String strParam = params.toString();
				// The key is the params string with "rank=" removed. For a rank of "7" the params
				// string "rank=7" gives the key "7".
				MusicChartItem item = mHashMap.get(strParam.replaceAll("rank=", ""));

				if (item != null) {
					Log.d("onSu songName", item.mSongName);
					Log.d("onSu artist", item.mArtistName);
					Log.d("onSu rank", " " + item.mRank);
				}

				try {

					JSONObject jsonRootObject = new JSONObject(str);

					// Get the instance of JSONArray that contains JSONObjects
					JSONArray jsonArray = jsonRootObject
							.getJSONArray("items");

					Log.d("onSuccess() items", jsonArray.toString());

					// Only the first search result is used
					if (jsonArray.length() > 0) {
						JSONObject jsonObject = jsonArray
								.getJSONObject(0);

						JSONObject id = jsonObject
								.getJSONObject("id");

						String videoId = id.getString("videoId");
						Log.d("onSuccess() - videoId", videoId);

						JSONObject snippet = jsonObject
								.getJSONObject("snippet");

						JSONObject thumbnails = snippet
								.getJSONObject("thumbnails");
						JSONObject defaultThumbnail = thumbnails
								.getJSONObject("default");
						// The "default" thumbnail URL becomes the row image, which getView later
						// re-encodes.
						String imgUrl = defaultThumbnail.getString("url");
						Log.d("onSuccess() - imgUrl", imgUrl);

						snippet.getString("title");

						// Needs the map entry for this rank to be present. item is null otherwise.
						mAdapter.addItem(item.mSongName, item.mArtistName, strParam.replaceAll("rank=", ""),
								 imgUrl, videoId);
					}

				} catch (JSONException e) {
					Log.d("JSONException", "Parse Error" + e.toString());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if (responseBody == null) {
					Log.d("onFailure()", "responseBody == null");
				} else {
					String str = new String(responseBody, 0,
							responseBody.length);
					Log.d("onFailure()", str);
				}
			}
		});
	}
}
