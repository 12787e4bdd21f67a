package com.dravelor.bbq.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Base of the pages that show one channel. The channel and mode are kept with the page's saved
 * state, so a page that the system restores shows the same channel and mode.
 */
public class GeneralChannelFragment extends Fragment {
    /** Channel, 0 or 1 (Common.CHANNEL_ONE, CHANNEL_TWO). */
    public int mChannel;
    /** Mode: Common.MODE_PROFILE, MODE_TEMPERATURE or MODE_TIMER. */
    public int mMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mChannel = savedInstanceState.getInt("channel");
            mMode = savedInstanceState.getInt("mode");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("channel", mChannel);
        outState.putInt("mode", mMode);
    }
}
