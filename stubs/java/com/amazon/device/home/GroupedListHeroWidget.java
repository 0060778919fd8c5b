// Stand-in for the Amazon home screen API (com.amazon.device.home, not available from a registry):
// a hero widget made of numbered groups, each a list of entries with text and a tap intent.
package com.amazon.device.home;

import android.content.Context;

import java.util.List;
import java.util.TreeMap;

public class GroupedListHeroWidget {
    public enum VisualStyle { SIMPLE }

    private final TreeMap<Integer, Group> groups = new TreeMap<Integer, Group>();

    public void addGroup(int index, Group group) {
        groups.put(index, group);
    }

    public Group getGroup(int index) {
        return groups.get(index);
    }

    public static class Group {
        private List<ListEntry> entries;

        public void setListEntries(List<ListEntry> entries) {
            this.entries = entries;
        }

        public List<ListEntry> getListEntries() {
            return entries;
        }
    }

    public static class ListEntry {
        private CharSequence primaryText;
        private CharSequence secondaryText;
        private VisualStyle visualStyle;
        private HeroWidgetIntent contentIntent;

        public ListEntry(Context context) {
        }

        public void setPrimaryText(CharSequence text) {
            primaryText = text;
        }

        public CharSequence getPrimaryText() {
            return primaryText;
        }

        public void setSecondaryText(CharSequence text) {
            secondaryText = text;
        }

        public CharSequence getSecondaryText() {
            return secondaryText;
        }

        public void setVisualStyle(VisualStyle style) {
            visualStyle = style;
        }

        public void setContentIntent(HeroWidgetIntent intent) {
            contentIntent = intent;
        }
    }
}
