/*
 * Keeps only bus items whose Message tag is one of the enum values given to MessageBus.filter.
 */
package flipboard.toolbox.events

import rx.functions.Func1

internal class MessageFilter<T, R>(private val messages: Array<out Enum<*>>): Func1<Any, Boolean> {
    override fun call(o: Any): Boolean {
        val message: MessageBus.Message<*> = o as MessageBus.Message<*>
        return messages.contains(message.message)
    }
}
