/*
 * Extension helpers that treat the book type as OR-ed bit flags; no book counts as a web file.
 */
package io.legado.app.help.book

import io.legado.app.data.entities.Book

fun Book.addType(value: Int) { this.type = this.type or value }
fun Book.removeAllBookType() { this.type = 0 }
fun Book.isWebFile(): Boolean = false
fun Book.simulatedTotalChapterNum(): Int = totalChapterNum
