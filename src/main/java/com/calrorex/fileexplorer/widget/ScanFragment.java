package com.calrorex.fileexplorer.widget;

/**
 * The per-file picking screen that the send screen opens for a category.
 */
public class ScanFragment extends CategoryFragment {
}
