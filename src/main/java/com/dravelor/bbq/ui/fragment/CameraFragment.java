/*
 * Gives the camera screen its view by inflating fragment_camera unattached, so the container adds
 * it itself.
 */
package com.dravelor.bbq.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravelor.bbq.R;

public class CameraFragment extends GeneralFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera, container, false);
    }
}
