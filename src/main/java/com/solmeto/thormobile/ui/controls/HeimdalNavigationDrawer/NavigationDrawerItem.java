/*
 * Holds the data for one drawer row, together with static helpers that find, replace or remove an
 * entry in a list by its name value. Two constructors build menu entries, and the short one makes
 * an entry that is enabled and has no disabled icon. The one-argument constructor builds a
 * category header, which stays disabled and not checkable. The helpers compare names as ints with
 * ==, and each acts only on the first entry that matches.
 */
package com.solmeto.thormobile.ui.controls.HeimdalNavigationDrawer;

import java.util.List;

public class NavigationDrawerItem {
    /**
     * A string resource id, because the adapter passes it to TextView.setText(int). The helpers
     * below use it as the lookup key.
     */
    public int name;
    public int icon;
    public int disabledIcon;
    public boolean isEnabled;
    public boolean isCategory;
    public boolean isCheckable;

    public NavigationDrawerItem(int icon, int name, boolean isCheckable) {
        this(icon, 0, name, isCheckable, true);
    }

    public NavigationDrawerItem(int name) {
        this.name = name;
        isCategory = true;
    }

    public NavigationDrawerItem(int icon, int disabledIcon, int name, boolean isCheckable, boolean isEnabled) {
        this.icon = icon;
        this.disabledIcon = disabledIcon;
        this.name = name;
        isCategory = false;
        this.isCheckable = isCheckable;
        this.isEnabled = isEnabled;
    }

    /**
     * If no entry has the same name, the list is left unchanged and the new item is not added.
     */
    public static void replaceItemByName(List<NavigationDrawerItem> navigationDrawerItems, NavigationDrawerItem newNavigationDrawerItem) {
        for (int i = 0; i < navigationDrawerItems.size(); i++) {
            if (navigationDrawerItems.get(i).name == newNavigationDrawerItem.name) {
                navigationDrawerItems.set(i, newNavigationDrawerItem);

                break;
            }
        }
    }

    /**
     * Returns the index of the first matching entry, or -1 when none matches.
     */
    public static int findItemByName(List<NavigationDrawerItem> navigationDrawerItems, int name) {
        for (int i = 0; i < navigationDrawerItems.size(); i++) {
            if (navigationDrawerItems.get(i).name == name)
                return i;
        }

        return -1;
    }

    public static void removeItemByName(List<NavigationDrawerItem> navigationDrawerItems, int name) {
        for (int i = 0; i < navigationDrawerItems.size(); i++) {
            if (navigationDrawerItems.get(i).name == name) {
                // Only the first match is removed. The break also stops the loop after remove has
                // shifted the later indices down by one.
                navigationDrawerItems.remove(i);

                break;
            }
        }
    }
}
