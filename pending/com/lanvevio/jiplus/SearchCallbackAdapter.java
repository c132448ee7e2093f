/*
 * Holds everything one name-lookup request needs: the row, selected ids, filters, query, title,
 * both text inputs, request id and result view. When the EvccClient query answers, onResult hands
 * all of it, together with the returned places or error, to the static
 * NameLookupWatcher.runLookup.
 */
package com.lanvevio.jiplus;

import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

public final class SearchCallbackAdapter implements EvccClient.QueryCallback {

    public final long[] selectedIds;
    public final DialogWrapper[] filters;
    public final long rowId;
    /**
     * Travels with rowId back to runLookup, which decides what it is compared against; nothing
     * here reads it.
     */
    public final long requestId;
    public final TextView resultView;
    public final NameLookupWatcher task;
    public final String query;
    public final String title;
    public final EditText fromInput;
    public final EditText toInput;

    public SearchCallbackAdapter(
            NameLookupWatcher watcher,
            long rowId,
            long[] selectedIds,
            DialogWrapper[] filters,
            String query,
            String title,
            EditText fromInput,
            EditText toInput,
            long requestId,
            TextView resultView
    ) {
        this.task = watcher;
        this.rowId = rowId;
        this.selectedIds = selectedIds;
        this.filters = filters;
        this.query = query;
        this.title = title;
        this.fromInput = fromInput;
        this.toInput = toInput;
        this.requestId = requestId;
        this.resultView = resultView;
    }

    @Override
    public void onResult(List<EvccEndpoint.AmapPlace> data, String error) {
        // The arguments go in the same order the constructor received them, followed by data and
        // error exactly as delivered. Any check on which of the two is set happens inside
        // runLookup.
        NameLookupWatcher.runLookup(this.task, this.rowId, this.selectedIds, this.filters, this.query, this.title, this.fromInput, this.toInput, this.requestId, this.resultView, data, error);
    }
}
