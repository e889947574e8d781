package flipboard.remoteservice;

import flipboard.service.Section;

/**
 * Finishes a section update on the UI thread by replying to the client stored in the listener, as
 * long as that client is still registered.
 */
final class SectionEndRunnable implements Runnable {
    final SectionUpdateListener listener;
    final Section.SectionMessage message;
    final Section section;

    SectionEndRunnable(SectionUpdateListener listener, Section.SectionMessage message, Section section) {
        this.listener = listener;
        this.message = message;
        this.section = section;
    }

    @Override
    public final void run() {
        // END_UPDATE refreshes the TOC item and then sends a success reply with no error.
        // EXCEPTION and RELOGIN send a failure whose error is the message's name. Any other
        // message sends nothing.
        if (this.listener.service.replyTargets.contains(this.listener.messenger)) {
            if (this.message == Section.SectionMessage.END_UPDATE) {
                this.section.updateTocItem();
                MessengerService.IncomingHandler.sendReply(this.listener.service, this.listener.key, true, this.listener.messenger, null);
            } else if (this.message == Section.SectionMessage.EXCEPTION || this.message == Section.SectionMessage.RELOGIN) {
                MessengerService.IncomingHandler.sendReply(this.listener.service, this.listener.key, false, this.listener.messenger, this.message.toString());
            }
        }
    }
}
