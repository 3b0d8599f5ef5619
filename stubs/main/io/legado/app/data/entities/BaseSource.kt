// Stand-in for io.legado.app.data.entities.BaseSource of the Legado engine: what the host shims
// read from any source.
package io.legado.app.data.entities

interface BaseSource {
    /** Script shared by all of the source's rule scripts. */
    val jsLib: String?
}
