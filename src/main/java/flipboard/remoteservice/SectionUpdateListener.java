package flipboard.remoteservice;

import android.os.Messenger;

import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.EventListener;

/**
 * Observes one section on behalf of one client request and hands the terminal outcome to
 * SectionEndRunnable on the UI thread.
 */
final class SectionUpdateListener implements EventListener {
    final MessengerService.IncomingHandler handler;
    final MessengerService service;
    final Messenger messenger;
    final String key;

    SectionUpdateListener(MessengerService.IncomingHandler handler, MessengerService service, Messenger messenger, String key) {
        this.handler = handler;
        this.service = service;
        this.messenger = messenger;
        this.key = key;
    }

    /**
     * Only END_UPDATE, EXCEPTION and RELOGIN end the wait. The listener removes itself first, so
     * each request gets at most one reply; all other messages are ignored.
     */
    @Override
    public final void onEvent(Object target, Object update, Object arg) {
        Section s = (Section) target;
        Section.SectionMessage m = (Section.SectionMessage) update;
        if (m == Section.SectionMessage.END_UPDATE || m == Section.SectionMessage.EXCEPTION || m == Section.SectionMessage.RELOGIN) {
            s.removeObserver(this);
            FlipboardManager.getInstance().runOnUiThread(new SectionEndRunnable(this, m, s));
        }
    }
}
