/*
 * Reads the request log once, when the fragment's activity is created, and turns each entry into a
 * single text row for a plain list. The list is not refreshed while the screen is open.
 */
package flipboard.gui.debug;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import flipboard.io.RequestLog;
import flipboard.model.RequestLogEntry;

/**
 * Debug screen listing the logged network requests, newest first: method, status code and URL.
 */
public class RequestLogFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<RequestLogEntry> entries = RequestLog.loadEntries();
        List<String> rows = new ArrayList<>();
        for (RequestLogEntry entry : entries) { // newest first, as loadEntries gives them
            // Each row is the method, the status code and the URL. A request still running shows
            // "..." where the status code would be.
            rows.add(entry.httpMethod + " " + (entry.finished ? String.valueOf(entry.statusCode) : "...") + " " + entry.url);
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }
}
