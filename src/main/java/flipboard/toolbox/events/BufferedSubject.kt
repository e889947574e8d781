package flipboard.toolbox.events

import rx.Observable
import rx.subjects.SerializedSubject
import rx.subjects.PublishSubject

/**
 * A simple subject that buffers items posted to it.
 */
class BufferedSubject<T> {
    /**
     * The subject is serialized, so emit may be called from several threads at once.
     */
    private val subject: SerializedSubject<T, T> = PublishSubject.create<T>().toSerialized()

    fun emit(item: T) {
        subject.onNext(item)
    }

    fun events(): Observable<T> {
        // Items a slow subscriber cannot take yet are buffered rather than dropped.
        return subject.onBackpressureBuffer()
    }
}
