package win.nextbit.anynetgo.shared.presentation

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Persisted settings and session of the app: one JSON object in [file], rewritten on every change.
 * An unreadable file starts empty; a value that no longer decodes reads as null. Writes are serialized,
 * as the view model's areas save from several coroutines.
 */
internal class Prefs(private val file: File) {
    @PublishedApi internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    @PublishedApi internal val values: MutableMap<String, JsonElement> =
        runCatching { json.parseToJsonElement(file.readText()).jsonObject.toMutableMap() }.getOrElse { mutableMapOf() }

    inline fun <reified T> get(key: String): T? =
        values[key]?.let { runCatching { json.decodeFromJsonElement<T>(it) }.getOrNull() }

    inline fun <reified T> put(key: String, value: T?) = synchronized(this) {
        if (value == null) values.remove(key) else values[key] = json.encodeToJsonElement(value)
        save()
    }

    /** Writes a temp file and moves it over [file], so a reader never sees a half-written file. */
    @PublishedApi internal fun save() {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(JsonObject(values).toString())
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
