/*
 * Base fragment that pushes each lifecycle callback into a BehaviorSubject exposed by lifecycle(),
 * adds a launch marker extra to every intent it starts, and routes a toolbar's menu clicks to
 * onOptionsItemSelected from onViewCreated until onDestroyView while it has an options menu. Setup
 * events are emitted after the super call and teardown events before it. Nested delegates read
 * String and Boolean values from the arguments Bundle, keyed by an explicit key or by the property
 * name.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.View
import com.trello.rxlifecycle.android.FragmentEvent
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.events.LifecycleProvider
import rx.Observable
import rx.subjects.BehaviorSubject
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Parent class for fragments. Publishes the fragment's lifecycle events
 * and tags the activities it starts.
 */
open class FlipboardFragment : Fragment(), LifecycleProvider {
    /**
     * A BehaviorSubject replays its latest event to each new subscriber, so one that subscribes
     * after onStart still receives START.
     */
    private val lifecycleSubject = BehaviorSubject.create<FragmentEvent>()

    /**
     * onBackpressureBuffer queues events for a subscriber that requests fewer than are emitted.
     */
    override final fun lifecycle(): Observable<FragmentEvent> = lifecycleSubject.asObservable().onBackpressureBuffer()

    private var detached = false
    /** The toolbar that onViewCreated gave the menu listener to, and that listener, until the view is destroyed. */
    private var menuToolbar: FLToolbar? = null
    private val menuItemClickListener = Toolbar.OnMenuItemClickListener { item -> onOptionsItemSelected(item) }

    override final fun startActivity(intent: Intent) {
        // The extra is added only when absent, so a value the caller already set is kept.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivityForResult(intent, requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
        if (hasOptionsMenu()) {
            // The toolbar in the fragment's own layout is preferred; the host's toolbar is used
            // only when the layout has no R.id.toolbar view, and getFlipboardActivity throws if
            // the host is not a FlipboardActivity2.
            var toolbar: FLToolbar? = view.findViewById(R.id.toolbar) as FLToolbar?
                ?: getFlipboardActivity().toolbar

            toolbar?.addMenuItemClickListener(menuItemClickListener)
            menuToolbar = toolbar
        }
    }

    final override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
    }

    final override fun onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        // The host's toolbar can outlive this view, so the listener is removed here to stop menu
        // clicks reaching a fragment with no view.
        menuToolbar?.removeMenuItemClickListener(menuItemClickListener)
        menuToolbar = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    final override fun onAttach(context: Context?) {
        super.onAttach(context)
        detached = false
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    final override fun onDetach() {
        detached = true
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    fun getFlipboardActivity(): FlipboardActivity2 {
        return activity as FlipboardActivity2
    }

    /**
     * Delegate for val x by StringArgument(): reads the arguments under key, or under "x" when key
     * is null; throws when the fragment has no arguments.
     */
    class StringArgument(internal val key: String? = null) : ReadOnlyProperty<Fragment, String> {
        override fun getValue(thisRef: Fragment, property: KProperty<*>): String {
            return thisRef.arguments!!.getString(key ?: property.name)
        }
    }

    class BooleanArgument(internal val key: String? = null) : ReadOnlyProperty<Fragment, Boolean> {
        override fun getValue(thisRef: Fragment, property: KProperty<*>): Boolean {
            return thisRef.arguments!!.getBoolean(key ?: property.name)
        }
    }
}
