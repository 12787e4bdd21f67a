package com.dravelor.bbq.ui.fragment;

import android.app.Fragment;

/**
 * Base of the pages that show one channel.
 */
public class GeneralChannelFragment extends Fragment {
    /** Channel, 0 or 1 (Common.CHANNEL_ONE, CHANNEL_TWO). */
    public int mChannel;
    /** Mode: Common.MODE_PROFILE, MODE_TEMPERATURE or MODE_TIMER. */
    public int mMode;
}
