/*
 * Implements the lookup listener by storing, at construction, every value the name-lookup watcher
 * needs, then passing them with the returned records and error to
 * NameLookupWatcher.deliverLookupResult when onResult fires. The class has no logic of its own, so
 * any change to what the watcher needs must be made both here and in that static method's
 * parameter list.
 */
package com.lanvevio.jiplus;

import android.widget.EditText;
import android.widget.TextView;

import com.valrivex.evcc.evccapi.EvccPropertyRecord;

import java.util.List;

// Internal: hands an ID lookup's records to NameLookupWatcher with the state captured when it was sent.
class PropertyLookupCallback implements EvccClient.PropertyListener {
    final NameLookupWatcher watcher;
    /**
     * revision is a fixed copy taken when the request is built, while revisionCounter and
     * dialogHolder are arrays whose contents stay shared with the caller and can change before the
     * result arrives.
     */
    final long revision;
    final long[] revisionCounter;
    final DialogWrapper[] dialogHolder;
    final String carKey;
    final String idText;
    final EditText sourceInput;
    final EditText targetInput;
    final long attributeId;
    final TextView hintView;

    PropertyLookupCallback(NameLookupWatcher watcher, long revision, long[] revisionCounter, DialogWrapper[] dialogHolder,
            String carKey, String idText, EditText sourceInput, EditText targetInput, long attributeId, TextView hintView) {
        this.watcher = watcher;
        this.revision = revision;
        this.revisionCounter = revisionCounter;
        this.dialogHolder = dialogHolder;
        this.carKey = carKey;
        this.idText = idText;
        this.sourceInput = sourceInput;
        this.targetInput = targetInput;
        this.attributeId = attributeId;
        this.hintView = hintView;
    }

    @Override
    public void onResult(List<EvccPropertyRecord> records, String error) {
        // Records and error are forwarded unchanged and unchecked.
        NameLookupWatcher.deliverLookupResult(watcher, revision, revisionCounter, dialogHolder, carKey, idText,
                sourceInput, targetInput, attributeId, hintView, records, error);
    }
}
