/*
 * Maps each name to a scheduler that has a single daemon thread of its own, named after it, so
 * work under one name runs one task at a time, in order.
 */
package flipboard.service

import rx.Scheduler
import rx.schedulers.Schedulers
import java.util.concurrent.Executors

/** Schedulers by name: each name gets one background thread of its own, made on first use. */
class NamedSchedulers {
    private val byName = HashMap<String, Scheduler>()

    /**
     * Synchronized, so two first calls with the same name still share one executor and its thread.
     */
    @Synchronized
    fun named(name: String): Scheduler = byName.getOrPut(name) {
        Schedulers.from(Executors.newSingleThreadExecutor { runnable -> Thread(runnable, name).apply { isDaemon = true } })
    }
}
