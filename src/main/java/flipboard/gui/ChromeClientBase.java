/*
 * Sends each web page's JavaScript console message to the log named webconsole, formatted as
 * source, line number and message text.
 */
package flipboard.gui;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import flipboard.util.Logger2;

/**
 * Base chrome client of the app's web views: page console messages go to the log.
 */
public class ChromeClientBase extends WebChromeClient {

    private static final Logger2 log = Logger2.getLogger("webconsole");

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        log.debug("%s:%d %s", consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message());
        // Returning true marks the message handled, so WebChromeClient's own console handling is
        // skipped.
        return true;
    }
}
