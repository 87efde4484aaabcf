package com.obnoria;

/**
 * The ids of the views that MainActivity looks up.
 */
public final class ViewIdentifiers {
    public static final class WidgetIds {
        public static final int webView = R.id.webView;
        public static final int progressBar = R.id.progressBar;
        public static final int rlNoData = R.id.rlNoData;
        public static final int lavNoData = R.id.lavNoData;
        public static final int tvNoData = R.id.tvNoData;
        public static final int imgReload = R.id.imgReload;
    }
}
