// Stand-in for the bridge library's plugin binding: a plugin names itself and lists the methods
// that a page may call, each taking its arguments as a JSON array and answering with JSON values.
package com.salesforce.nimbus

import kotlin.reflect.KFunction2
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.serializer

interface BindablePlugin {
    val pluginName: String
    val boundMethods: List<PluginMethodBinding<Any>>
}

/** A method callable from the page; [answer] gets (result, error) and may be called more than once. */
interface PluginMethodBinding<out T> {
    val methodName: String
    fun call(args: JsonArray, answer: (JsonElement, JsonElement) -> Unit)
}

class SerializablePluginMethodBinding(
    override val methodName: String,
    private val invoke: (JsonArray, (JsonElement, JsonElement) -> Unit) -> Unit,
) : PluginMethodBinding<Any> {
    override fun call(args: JsonArray, answer: (JsonElement, JsonElement) -> Unit) = invoke(args, answer)
}

@PublishedApi
internal val pluginJson = Json { ignoreUnknownKeys = true }

/**
 * Binds a method of one serializable argument and a (result, error) callback: the first JSON
 * argument is decoded into the argument, the callback's values are encoded back.
 */
inline fun <reified A, reified R, reified E> SerializablePluginMethodBinding(
    method: KFunction2<A, (R, E) -> Unit, Unit>,
): SerializablePluginMethodBinding = SerializablePluginMethodBinding(method.name) { args, answer ->
    val argument = pluginJson.decodeFromJsonElement(serializer<A>(), args.getOrNull(0) ?: JsonNull)
    method(argument) { result, error ->
        answer(pluginJson.encodeToJsonElement(serializer<R>(), result), pluginJson.encodeToJsonElement(serializer<E>(), error))
    }
}
