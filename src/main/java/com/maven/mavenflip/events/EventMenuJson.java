/*
 * Carries a menu JSON string as is; nothing here parses it.
 */
package com.maven.mavenflip.events;

public class EventMenuJson {

    public String menuJson;

    public EventMenuJson(String menuJson) {
        this.menuJson = menuJson;
    }
}
