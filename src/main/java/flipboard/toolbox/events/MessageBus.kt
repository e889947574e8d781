package flipboard.toolbox.events

import rx.Observable
import rx.subjects.SerializedSubject
import rx.subjects.PublishSubject

/**
 * An event bus specifically tailored for posting Messages.

 * Use this to get a bus:
 * class YourMessage: MessageBus.Message<YourMessageTypeEnum>(messageTypeEnum) {...}
 * val messageBus: MessageBus<YourMessage, YourMessageTypeEnum> = MessageBus()
 * messageBus.send(new YourMessage)

 * or
 * messageBus.filter(YourMessageTypeEnum.MESSAGE_TAG)

 */
class MessageBus<T: MessageBus.Message<out M>, M: Enum<*>> {
    /**
     * Serialized so that send is callable from any thread without interleaving onNext calls.
     */
    private val subject: SerializedSubject<T, T> = PublishSubject.create<T>().toSerialized()

    fun send(message: T) {
        subject.onNext(message)
    }

    fun events(): Observable<T> {
        return subject.onBackpressureBuffer()
    }

    /**
     * Passing no types yields a stream that matches nothing, since the filter checks membership in
     * an empty array.
     */
    fun filter(vararg messages: M): Observable<T> {
        return events().filter(MessageFilter<T, M>(messages))
    }

    /**
     * The enum tag is what filter compares against; two messages with the same tag are
     * indistinguishable to filter.
     */
    abstract class Message<M: Enum<*>>(val message: M)
}
