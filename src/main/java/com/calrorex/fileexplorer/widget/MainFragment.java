package com.calrorex.fileexplorer.widget;

import android.app.Fragment;

/**
 * The screen of the "all files" row, which the send screen does not list.
 */
public class MainFragment extends Fragment {
}
