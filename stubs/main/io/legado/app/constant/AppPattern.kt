// Stand-in for io.legado.app.constant.AppPattern of the Legado engine: the parts BookHelp strips
// from parsed book names and authors.
package io.legado.app.constant

object AppPattern {
    /** Title brackets 《》 and a trailing "作者：…" note. */
    val nameRegex = Regex("^\\s*《|》\\s*$|\\s+作\\s*者.*$")

    /** A leading "作者：" label and a trailing " 著". */
    val authorRegex = Regex("^\\s*作\\s*者\\s*[:：]\\s*|\\s+著\\s*$")
}
