/*
 * Fragment that inflates the fragment_main_button layout without attaching it to the container,
 * and adds no behaviour of its own.
 */
package com.md2.wallpage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class main_button extends  Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_button, container, false);
    }
}
