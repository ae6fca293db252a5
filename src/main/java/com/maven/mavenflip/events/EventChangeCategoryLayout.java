/*
 * Pairs an int visibility with the category menu node it applies to.
 */
package com.maven.mavenflip.events;

import com.maven.mavenflip.model.AppMenu;

public class EventChangeCategoryLayout {

    public int visibility;
    public AppMenu menuItem;

    public EventChangeCategoryLayout(int visibility, AppMenu menuItem) {
        this.visibility = visibility;
        this.menuItem = menuItem;
    }
}
