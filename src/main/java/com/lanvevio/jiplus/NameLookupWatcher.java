/*
 * Watches a text field and looks up names for the typed ID after a pause. Each change passes the
 * trimmed text to store.savePending for this car and selector, clears idInput, bumps the shared
 * revision counter and posts runLookup 450 ms later. runLookup and applyLookupResult both drop
 * work whose revision is no longer the latest, so only the last pause in typing sends a query and
 * only its answer is applied. The counter and the dialog reference are one-element arrays, so the
 * caller and this watcher read and change the same values.
 */
package com.lanvevio.jiplus;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** 根据输入的 ID 查询英文标识，只有唯一匹配时自动填入，否则给出提示。 */
class NameLookupWatcher implements TextWatcher {
    /**
     * Static bridge to the private applyLookupResult that takes the records as a raw List and
     * forwards every argument unchanged.
     */
    public static void deliverLookupResult(NameLookupWatcher watcher, long revision, long[] revisionCounter,
            DialogWrapper[] dialogHolder, String carKey, String idText, EditText sourceInput,
            EditText targetInput, long attributeId, TextView hintView, List records, String error) {
        watcher.applyLookupResult(revision, revisionCounter, dialogHolder, carKey, idText, sourceInput,
                targetInput, attributeId, hintView, records, error);
    }

    private void applyLookupResult(long revision, long[] revisionCounter, DialogWrapper[] dialogHolder,
            String carKey, String idText, EditText sourceInput, EditText targetInput, long attributeId,
            TextView hintView, List<EvccPropertyRecord> records, String error) {
        // Drops results superseded by newer typing or arriving after the activity was destroyed.
        if (revision == revisionCounter[0] && !owner.activity.isDestroyed()) {
            DialogWrapper dialog = dialogHolder[0];
            // The dialog must still be showing for the same car, nameInput must still hold the
            // queried text and idInput must be empty, so text typed in the meantime is never
            // overwritten.
            if (dialog != null && dialog.isShowing() && carKey.equals(CarModels.getCurrent().id)
                    && idText.equals(sourceInput.getText().toString().trim())
                    && targetInput.getText().toString().trim().isEmpty()) {
                // LinkedHashSet removes repeated names and keeps first-seen order; only
                // descriptors whose canonicalId equals the parsed ID count, and blank names are
                // skipped.
                Set<String> names = new LinkedHashSet<>();
                if (records != null) {
                    for (EvccPropertyRecord record : records) {
                        if (record != null) {
                            EvccPropertyDescriptor descriptor = record.descriptor;
                            if (descriptor != null && descriptor.canonicalId == attributeId) {
                                String name = descriptor.name;
                                if (name != null && !name.trim().isEmpty()) {
                                    names.add(record.descriptor.name);
                                }
                            }
                        }
                    }
                }
                String hint;
                // Only exactly one distinct name is filled in; e.g. records named A, A, B give two
                // names, so nothing is filled and a hint is shown.
                if (names.size() == 1) {
                    targetInput.setText(names.iterator().next());
                    hint = "\u5df2\u5339\u914d\u82f1\u6587\u6807\u8bc6\uff1b\u4fdd\u5b58\u65f6\u4f1a\u518d\u6838\u5bf9\u5f53\u524d\u503c\u548c\u533a\u57df\u3002";
                } else {
                    // With zero or several names, an error takes precedence and is appended to a
                    // prefix; without one, a fixed hint is chosen by whether names is empty.
                    hint = error != null ? "\u540d\u79f0\u67e5\u8be2\u672a\u5b8c\u6210\uff1a" + error
                            : names.isEmpty()
                            ? "\u672a\u627e\u5230\u8be5 ID \u7684\u82f1\u6587\u6807\u8bc6\uff0c\u53ef\u7559\u7a7a\u540e\u91cd\u8bd5\u8bfb\u53d6\u3002"
                            : "\u8be5 ID \u5bf9\u5e94\u591a\u4e2a\u6807\u8bc6\uff0c\u8bf7\u6838\u5bf9\u6765\u6e90\u540e\u586b\u5199\u6216\u7559\u7a7a\u9009\u62e9\u533a\u57df\u3002";
                }
                hintView.setText(hint);
            }
        }
    }

    private void runLookup(long revision, long[] revisionCounter, DialogWrapper[] dialogHolder, String carKey,
            String idText, EditText sourceInput, EditText targetInput, TextView hintView) {
        // Nothing is sent if newer typing superseded this revision or there is no client.
        if (revision == revisionCounter[0] && owner.knobService != null && owner.knobService.getEvccClient() != null) {
            DialogWrapper dialog = dialogHolder[0];
            if (dialog != null && dialog.isShowing() && carKey.equals(CarModels.getCurrent().id)) {
                long attributeId;
                try {
                    // Text that does not parse as an ID ends the lookup and leaves the hint
                    // unchanged.
                    attributeId = PropertyHelper.parseAttributeId(idText);
                } catch (Exception e) {
                    // 不是有效 ID 时不查询
                    return;
                }
                // The parsed ID, as a string, is the query; the callback carries this revision and
                // context so the result can be checked when it arrives.
                owner.knobService.getEvccClient().list(String.valueOf(attributeId), false, "DIRECTORY", Integer.MAX_VALUE,
                        new PropertyLookupCallback(this, revision, revisionCounter, dialogHolder, carKey, idText,
                                sourceInput, targetInput, attributeId, hintView));
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Trimmed here, so the later comparison in applyLookupResult works against trimmed text as
        // well.
        String typed = charSequence.toString().trim();
        store.savePending(carKey, selectorKey, typed);
        idInput.setText("");
        // The revision is taken before posting so the lambda captures this change's number; e.g.
        // counter 4 becomes 5, and a lookup posted for 4 then does nothing.
        long revision = revisionCounter[0] + 1;
        revisionCounter[0] = revision;
        // The 450 ms delay debounces typing, so only the last change in a burst reaches the
        // client.
        owner.mainHandler.postDelayed(() -> runLookup(revision, revisionCounter, dialogHolder, carKey, typed, nameInput, idInput, hintView), 450L);
    }

    final ActionStore owner;
    final PropertyOverrideStore store;
    final String carKey;

    final String selectorKey;

    final EditText idInput;

    /**
     * One-element array shared with the caller; slot 0 holds the latest revision.
     */
    final long[] revisionCounter;

    /**
     * Slot 0 holds the dialog, read when each lookup and result runs, so it may be set after this
     * watcher is built.
     */
    final DialogWrapper[] dialogHolder;

    final EditText nameInput;

    final TextView hintView;

    NameLookupWatcher(ActionStore owner, PropertyOverrideStore store, String carKey, String selectorKey, EditText idInput, long[] revisionCounter, DialogWrapper[] dialogHolder, EditText nameInput, TextView hintView) {
        this.owner = owner;
        this.store = store;
        this.carKey = carKey;
        this.selectorKey = selectorKey;
        this.idInput = idInput;
        this.revisionCounter = revisionCounter;
        this.dialogHolder = dialogHolder;
        this.nameInput = nameInput;
        this.hintView = hintView;
    }
}
