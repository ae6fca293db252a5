/*
 * Carries one int interactivity choice, unchecked here.
 */
package com.maven.mavenflip.events;

public class EventInteractivitySelected {

    public int interactivity;

    public EventInteractivitySelected(int interactivity) {
        this.interactivity = interactivity;
    }
}
