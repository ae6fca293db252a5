/*
 * Carries no data; subscribers react to its type alone.
 */
package com.maven.mavenflip.events;

public class RefreshListIssue {
}
