package com.dravelor.bbq.ui.fragment;

import android.app.Fragment;

import com.dravelor.bbq.R;

/**
 * Base of the drawer's screens. MainActivity hands each one its drawer position as "menu_number".
 */
public class GeneralFragment extends Fragment {

    /**
     * Titles the screen with the drawer menu's title at "menu_number".
     */
    public void setTopTitle() {
        int menuNumber = getArguments().getInt("menu_number");
        getActivity().setTitle(getResources().getStringArray(R.array.menu_text_array)[menuNumber]);
    }
}
