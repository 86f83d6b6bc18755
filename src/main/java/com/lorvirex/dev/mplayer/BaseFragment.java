/*
 * Fragment base whose playAll hook does nothing unless a subclass overrides it.
 */
package com.lorvirex.dev.mplayer;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    public void playAll() {}
}
