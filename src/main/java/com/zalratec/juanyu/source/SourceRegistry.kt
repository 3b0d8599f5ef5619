/*
 * Keeps the in-memory list of source configurations and saves it through the disk store as a JSON
 * index. Saved source JSON lives in separate content-named files. On construction the list is
 * loaded from that index, or migrated from a legacy file or record, and then merged with the
 * builtin catalog. Two overlays change what list() returns without being persisted: a non-empty
 * pool takes over the list, and otherwise an isolated config goes first. Script permission for
 * pool and isolated configs is stored under a stableKey fingerprint of the serialized config, so
 * any change to a config's content drops its permission.
 */
package com.zalratec.juanyu.source

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.stream.JsonReader
import com.zalratec.juanyu.data.JsonDiskStore
import io.legado.app.utils.GSON
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

class SourceRegistry(private val disk: JsonDiskStore, private val builtin: File? = null) {
    /**
     * Field order matters: file must be set before entries, because load() may reach legacyLoad,
     * which reads file.
     */
    private val file = File(disk.directory, "sources_v3.json"); private var entries = load(); private var pool: List<SourceConfig> = emptyList(); private var isolated: SourceConfig? = null
    // Refresh catalog-derived entries from the builtin catalog and prepend catalog sources not yet known by id or base URL.
    init { if (builtin != null) { val cat = BuiltinCatalog.entries(builtin); val ids=cat.associateBy{it.id}; entries=entries.mapNotNull{if(!it.catalogVersion.isNullOrEmpty()) ids[it.id]?.copy(enabled=it.enabled, scriptsAllowed=it.scriptsAllowed && it.catalogVersion==builtin.name) else it}; val existing=entries.associateBy{it.id}; val seen=entries.map{it.baseUrl.let(::identity)}.toSet(); entries=cat.filterNot{it.id in existing || identity(it.baseUrl) in seen}+entries } }
    /**
     * Trims only, so base URLs that differ in case or by a trailing slash still count as different
     * sources.
     */
    private fun identity(value: String) = value.trim()
    /**
     * A pool config takes the id of a stored entry with exactly the same base URL, so the ids stay
     * stable. Scripts are allowed if the config is trusted or its fingerprint is stored as true; a
     * missing key reads as false.
     */
    @Synchronized fun applyPool(configs: List<SourceConfig>) { val permissions=disk.read("pool1308_permissions")?: JSONObject(); pool=configs.map{c->val old=entries.firstOrNull{it.baseUrl==c.baseUrl}; c.copy(id=old?.id?:c.id, scriptsAllowed = BuiltinMowan.trusted(c) || permissions.optBoolean(stableKey(c.serialized())))} }
    /**
     * Scripts stay allowed only while the saved fingerprint matches this exact config, so
     * isolating a different or edited config resets permission to denied.
     */
    @Synchronized fun isolate(config: SourceConfig) { val saved=disk.read("isolation_permission"); val key=stableKey(config.serialized()); isolated=config.copy(scriptsAllowed = saved!==null && saved.optString("fingerprint")==key && saved.optBoolean("allowed")) }
    /**
     * Example: pool [A at u1], entries [B at u1, C at u2] gives [A, C]; if A is trusted, C is
     * shown disabled, but that flag is never persisted.
     */
    @Synchronized fun list(): List<SourceConfig> = if(pool.isNotEmpty()) pool + entries.filterNot{old->pool.any{it.id==old.id || it.baseUrl==old.baseUrl}}.map{ if(pool.any(BuiltinMowan::trusted)) it.copy(enabled=false) else it } else isolated?.let{listOf(it)+entries.filterNot{e->e.id==it.id}}?: entries.toList()
    @Synchronized fun import(text: String): ImportReport = importParsed(SourceImporter.parse(text))
    @Synchronized fun importParsed(report: ImportReport): ImportReport {
        val map=entries.associateBy { it.id }.toMutableMap(); var added=0; var updated=0; var skipped=0; val failures=report.failures.toMutableList()
        // Items are matched first by trimmed base URL so a re-import keeps the existing id. The
        // 5,000 cap counts entries already stored plus earlier additions: with 4,999 stored, the
        // first new item is added and later ones become failures. Content that differs only in key
        // order counts as skipped; any other change replaces the entry with scripts disabled.
        for (item in report.sources) { val sameUrl=map.values.firstOrNull{it.baseUrl.trim()==item.baseUrl.trim()}; val candidate=sameUrl?.let{current->item.copy(id=current.id)}?:item; val old = map[candidate.id]; if (old==null) { if(map.size>=5_000){failures+="${candidate.name}：本机超过 5000 个源";continue}; map[candidate.id]=candidate; added++ } else if(canonical(old.serialized())==canonical(candidate.serialized())) { skipped++ } else { map[candidate.id]=candidate.copy(scriptsAllowed=false); updated++ } }
        // associateBy keeps the original order and appends new ids at the end, so an import with
        // only skipped items writes nothing.
        if (map.values.toList()!=entries) persist(map.values.toList())
        // The failure count also includes failures already in the parsed report.
        return report.copy(failures=failures, counts=ImportCounts(added,updated,skipped,0,failures.size))
    }
    @Synchronized fun enable(id: String, value: Boolean) = persist(entries.map { if (it.id==id) it.copy(enabled=value) else it })
    /**
     * Lookup order is pool, then isolated, then stored entries. Pool and isolated permissions go
     * to their own fingerprint records and never change the stored entries.
     */
    @Synchronized fun allowScripts(id: String, value: Boolean) { val poolConfig=pool.firstOrNull{it.id==id}; if(poolConfig!=null) { val permissions=disk.read("pool1308_permissions")?: JSONObject(); permissions.put(stableKey(poolConfig.serialized()), value); disk.write("pool1308_permissions", permissions); pool=pool.map{if(it.id==id)it.copy(scriptsAllowed=value) else it}; return }; val isolatedConfig=isolated; if(isolatedConfig!=null && isolatedConfig.id==id) { disk.write("isolation_permission", JSONObject().put("fingerprint", stableKey(isolatedConfig.serialized())).put("allowed", value)); isolated=isolatedConfig.copy(scriptsAllowed=value); return }; persist(entries.map { if (it.id==id) it.copy(scriptsAllowed=value) else it }) }
    @Synchronized fun delete(id: String) = persist(entries.filterNot { it.id == id })
    /**
     * Not synchronized; it throws IllegalStateException if the imports directory cannot be
     * created.
     */
    fun temporaryImport(): File { val dir=File(disk.directory,"imports"); check(dir.isDirectory || dir.mkdirs()); return File.createTempFile("sources-", ".json", dir) }
    /**
     * The index takes precedence; legacy data is written to the new layout only when it yields at
     * least one source.
     */
    private fun load(): List<SourceConfig> { val index=disk.read("sources_index")?.optJSONArray("items"); if(index!=null) return List(index.length()){GSON.fromJson(index.getJSONObject(it).toString(), SourceConfig::class.java)}; val old=legacyLoad(); if(old.isNotEmpty()) persist(old); return old }
    private fun legacyLoad(): List<SourceConfig> {
        // The oldest format is read only when neither the file nor its backup exists; each raw
        // entry must parse to exactly one source, and script permission is reset.
        val backup=File(file.path+".bak"); if(!file.exists() && !backup.exists()){ val old=disk.read("sources")?.optJSONArray("items")?:return emptyList(); return List(old.length()){index->val obj=old.getJSONObject(index); SourceImporter.parse(obj.getString("raw")).sources.single().copy(enabled=obj.optBoolean("enabled"), scriptsAllowed=false)} }
        // Tries the main file, then the .bak copy; a file over 64 MiB, or one that fails to parse,
        // is skipped.
        for(candidate in listOf(file,backup)) if(candidate.exists() && candidate.length()<=64L*1024*1024) runCatching{ JsonReader(candidate.inputStream().reader()).use{readSources(it)} }.getOrNull()?.let{return it }
        // Throwing here leaves both files untouched on disk.
        error("原生书源记录损坏，原文件未清除")
    }
    /**
     * Going over 5,000 items makes require throw, and runCatching in legacyLoad treats that like a
     * corrupt file. A missing scriptsAllowed field reads as false.
     */
    private fun readSources(reader: JsonReader): List<SourceConfig> { val result=mutableListOf<SourceConfig>(); reader.beginArray(); while(reader.hasNext()){ require(result.size<5_000); val item=JsonParser.parseReader(reader).asJsonObject; val source=SourceImporter.parse(item["raw"].asString).sources.single(); result+=source.copy(enabled=item["enabled"].asBoolean, scriptsAllowed=item["scriptsAllowed"]?.asBoolean?:false) }; reader.endArray(); return result }
    // Raw source JSON is moved into content-addressed files; the index keeps only the path.
    private fun persist(next: List<SourceConfig>) { val dir=File(disk.directory,"source_configs"); check(dir.isDirectory || dir.mkdirs()); val saved=next.map{source-> if(source.rawJson.isEmpty()) source else{val raw=File(dir,stableKey(source.rawJson)+".json"); if(!raw.exists()){val temporary=File(raw.path+".tmp"); FileOutputStream(temporary).use{output->output.write(source.rawJson.toByteArray(Charsets.UTF_8)); output.fd.sync()}; check(temporary.renameTo(raw))}; source.copy(rawJson="", configurationFile=raw.absolutePath, requiresScript=source.requiresScript || listOf("{{","@js:","<js>").any{source.rawJson.contains(it)})} }; val array=JSONArray(); saved.forEach{array.put(JSONObject(GSON.toJson(it)))}; disk.write("sources_index", JSONObject().put("items", array)); entries=saved }
    /**
     * Example: {"b":1,"a":2} and {"a":2,"b":1} both become {"a":2,"b":1}, so key order alone never
     * counts as an update.
     */
    private fun canonical(raw: String): String = canonicalElement(JsonParser.parseString(raw))
    private fun canonicalElement(element: JsonElement): String = when {
        // Keys are written through JsonPrimitive so they are quoted and escaped the same way as
        // values.
        element.isJsonObject -> element.asJsonObject.keySet().sorted().joinToString(",", "{", "}") { "${JsonPrimitive(it)}:${canonicalElement(element.asJsonObject[it])}" }
        // Arrays keep their order, so reordered elements count as a real change.
        element.isJsonArray -> element.asJsonArray.joinToString(",", "[", "]") { canonicalElement(it) }
        else -> element.toString()
    }
}
