/*
 * One edition of a library event (or a cover of the library home); pageId -1 means the whole
 * edition.
 */
package com.maven.mavenflip.model.neoflipND

import com.maven.mavenflip.model.Issue
import java.util.Date

class LibraryEventEditionItem : IssueInterface {
    override var ed: String = ""
    override var date: Date = Date()
    override var thumb: String = ""
    override var title: String = ""
    override var cd: String = ""
    override var pageId: Int = -1

    companion object {
        fun convertToIssue(list: List<LibraryEventEditionItem>): List<Issue> {
            return list.map {
                Issue().apply {
                    ed = it.ed
                    data = it.date.time
                    capaedicao = it.thumb
                    titulo = it.title
                    cd = it.cd
                }
            }
        }
    }
}
