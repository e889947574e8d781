/*
 * A PreferenceFragment that reports each lifecycle callback as a FragmentEvent on a
 * BehaviorSubject, so the subject holds the latest stage reached. Attach, create, view-created,
 * start and resume are emitted after the super call. Pause, stop, destroy-view, destroy and detach
 * are emitted before it, so observers see a teardown event while the fragment is still in its
 * previous state.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

public class LifecycleObservableFragment extends PreferenceFragment {
	/**
	 * Starts with no value; each new subscriber first receives the most recent event.
	 */
	private final rx.subjects.BehaviorSubject<com.trello.rxlifecycle.android.FragmentEvent> lifecycleSubject = rx.subjects.BehaviorSubject.create();

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		this.lifecycleSubject.onNext(com.trello.rxlifecycle.android.FragmentEvent.ATTACH);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.lifecycleSubject.onNext(com.trello.rxlifecycle.android.FragmentEvent.CREATE);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.lifecycleSubject.onNext(com.trello.rxlifecycle.android.FragmentEvent.CREATE_VIEW);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.lifecycleSubject.onNext(com.trello.rxlifecycle.android.FragmentEvent.START);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.lifecycleSubject.onNext(com.trello.rxlifecycle.android.FragmentEvent.RESUME);
	}

	@Override
	public void onPause() {
		this.lifecycleSubject.onNext(com.trello.rxlifecycle.android.FragmentEvent.PAUSE);
		super.onPause();
	}

	@Override
	public void onStop() {
		this.lifecycleSubject.onNext(com.trello.rxlifecycle.android.FragmentEvent.STOP);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		this.lifecycleSubject.onNext(com.trello.rxlifecycle.android.FragmentEvent.DESTROY_VIEW);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		this.lifecycleSubject.onNext(com.trello.rxlifecycle.android.FragmentEvent.DESTROY);
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		this.lifecycleSubject.onNext(com.trello.rxlifecycle.android.FragmentEvent.DETACH);
		super.onDetach();
	}
}
