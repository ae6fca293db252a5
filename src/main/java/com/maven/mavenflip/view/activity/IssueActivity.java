package com.maven.mavenflip.view.activity;

/**
 * The issue list of one publication (extra "cd"; empty for all issues) that openpublish and
 * ListPublishActivity open: the list of ListIssueActivity under the name the manifest declares.
 */
public class IssueActivity extends ListIssueActivity {
}
