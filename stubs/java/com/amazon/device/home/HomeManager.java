// Stand-in for the Amazon home screen API (com.amazon.device.home, not available from a registry):
// the manager through which an app publishes its hero widget. It keeps the widget it was last
// given, so that what the app published can be read.
package com.amazon.device.home;

import android.content.Context;

public class HomeManager {
    private static final HomeManager instance = new HomeManager();

    private GroupedListHeroWidget widget;

    public static HomeManager getInstance(Context context) {
        return instance;
    }

    public void updateWidget(GroupedListHeroWidget widget) {
        this.widget = widget;
    }

    public GroupedListHeroWidget getWidget() {
        return widget;
    }
}
