package com.maven.mavenflip.view.activity;

/**
 * The publications screen that the newsstand and the base's openPublishs open: the list of
 * ListPublishActivity under the name the manifest declares.
 */
public class PublishActivity extends ListPublishActivity {
}
