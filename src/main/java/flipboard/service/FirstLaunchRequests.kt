package flipboard.service

import flipboard.model.ConfigFirstLaunch
import flipboard.terms.TermsOfUse
import flipboard.toolbox.subscribeIo
import rx.Observable

/**
 * The first launch sections for this device, read on the I/O scheduler while the first launch
 * is still to come; empty once it is done or when the sections asset is missing.
 */
fun FlapNetwork.firstLaunchObservable(): Observable<ConfigFirstLaunch> =
        Observable.fromCallable { if (FlipboardManager.instance.isFirstLaunch) TermsOfUse.loadFirstLaunchConfig() else null }
                .filter { it != null }
                .map { it!! }
                .subscribeIo()
