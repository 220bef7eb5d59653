package com.obnerex.community.bridge

import com.obnerex.community.json.mapper

/**
 * Turns an action name and its JSON data from the page into an [Action].
 */
object ActionDispatcher {

    sealed class DispatchResult {
        data class Ok(val action: Action) : DispatchResult()
        data class InvalidJson(val error: Throwable) : DispatchResult()
        data object InvalidAction : DispatchResult()
    }

    /**
     * The name picks the action; data that decodes to another action than the named one counts
     * as invalid JSON for it.
     */
    fun dispatch(actionName: String, actionData: String): DispatchResult {
        // An unknown name is reported before the data is parsed.
        val actionClass = Action.findByName(actionName) ?: return DispatchResult.InvalidAction
        return try {
            // The serializer picks the action from the data itself, so whether it matches the name
            // is checked afterwards.
            val action = mapper.decodeFromString(Action.ActionSerializer, actionData)
            if (actionClass.isInstance(action)) {
                DispatchResult.Ok(action)
            } else {
                DispatchResult.InvalidJson(IllegalArgumentException("The data is not a \"$actionName\" action."))
            }
        } catch (e: Exception) {
            // Any decode failure, malformed JSON included, becomes InvalidJson carrying its cause.
            DispatchResult.InvalidJson(e)
        }
    }
}
