/*
 * Holds one chart row: song, artist, thumbnail URL, video id and rank.
 */
package com.lorvirex.dev.mplayer;

import java.text.Collator;
import java.util.Comparator;

public class MusicChartItem{
	public String mSongName;
	public String mArtistName;
	public String mUrl;
	public String mVideoId;
	public int mRank;
	
	/**
	 * Orders items by ascending mRank, so rank 1 sorts first.
	 */
	public  static final Comparator<MusicChartItem> rankComparator = new Comparator<MusicChartItem>() {

		private final Collator sCollator = Collator.getInstance();
	 
		@Override
		public int compare(MusicChartItem lhs, MusicChartItem rhs) {
			return lhs.mRank - rhs.mRank;
		}
	};
}
