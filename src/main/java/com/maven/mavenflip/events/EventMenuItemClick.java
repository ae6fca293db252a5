/*
 * Carries the clicked AppMenu node and its int position, both public fields.
 */
package com.maven.mavenflip.events;

import com.maven.mavenflip.model.AppMenu;

public class EventMenuItemClick {

    public AppMenu menuItem;
    public int position;

    public EventMenuItemClick(AppMenu menuItem, int position) {
        this.menuItem = menuItem;
        this.position = position;
    }
}
