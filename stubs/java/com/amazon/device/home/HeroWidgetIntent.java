// Stand-in for the Amazon home screen API (com.amazon.device.home, not available from a registry):
// what a tap on a hero widget entry sends: the HERO_WIDGET broadcast to the named receiver class,
// carrying the entry's data.
package com.amazon.device.home;

public class HeroWidgetIntent {
    private final String className;
    private final String data;

    public HeroWidgetIntent(String className, String data) {
        this.className = className;
        this.data = data;
    }
}
