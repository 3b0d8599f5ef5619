// Stand-in for io.legado.app.utils.GSON of the Legado engine: the shared Gson instance.
package io.legado.app.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder

val GSON: Gson = GsonBuilder().disableHtmlEscaping().create()
