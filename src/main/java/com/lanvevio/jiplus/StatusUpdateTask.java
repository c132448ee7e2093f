/*
 * Applies a status read for the selector's current binding on the main thread. The read is
 * discarded when the binding, the tick or the current car model's id has changed since the read
 * was sent. The value is parsed, smoothed through valueTracker for tracked bindings, stored as
 * lastValue, and recorded in ruleStore for segmented feature rules. It is then formatted into the
 * status line, the value indicator and the panel. applyValue and onStatusRead run for each
 * accepted read, except when a tracked binding yields no value, which returns early.
 */
package com.lanvevio.jiplus;

import android.os.SystemClock;
import android.view.View;

// Internal: runs on the main thread, updates the status display with the read
// value, and ensures correctness by checking binding identity, tick, and session key.
class StatusUpdateTask implements Runnable {
    private final StatusUpdateCallback callback;
    private final String error;
    private final String value;

    StatusUpdateTask(StatusUpdateCallback callback, String error, String value) {
        this.callback = callback;
        this.error = error;
        this.value = value;
    }

    @Override
    public void run() {
        FloatingSelector selector = this.callback.selector;
        FunctionCatalog.Binding binding = this.callback.binding;
        if (selector.currentBinding == binding && this.callback.tick == selector.tick && this.callback.sessionKey.equals(CarModels.getCurrent().id)) {
            Double parsed;
            // A read error gives no parsed value, even when value itself is non-null.
            if (this.error == null) {
                parsed = FloatingSelector.parseValue(this.value);
            } else {
                parsed = null;
            }

            boolean tracked = FloatingSelector.isTracked(binding);
            String display = "状态不可读";
            Double shown;
            if (tracked) {
                // For tracked bindings, the tracker's output, stamped with elapsedRealtime,
                // replaces the parsed value. A null output resets lastValue, shows only the
                // unreadable text and returns, so applyValue and onStatusRead are skipped.
                shown = selector.valueTracker.update(parsed, SystemClock.elapsedRealtime());
                selector.refreshTracker();
                if (shown == null) {
                    selector.lastValue = null;
                    if (selector.statusText != null) {
                        selector.statusText.setText("状态不可读");
                    }

                    if (selector.isPanelActive()) {
                        selector.panel.showStatus("状态不可读", -1);
                    }
                    return;
                }
            } else {
                shown = parsed;
            }

            // Under strictStatus, or for bindings with a property id, an error clears lastValue;
            // it is set again just below if the tracker still supplied a value.
            if ((selector.strictStatus || PropertyStateHelper.hasPropertyId(binding)) && this.error != null) {
                selector.lastValue = null;
            }

            if (shown != null) {
                selector.lastValue = shown;
                if (!binding.functionRule.isEmpty()) {
                    try {
                        FeatureRule rule = FeatureRule.parse(binding.functionRule);
                        if (rule.isSegmented()) {
                            // The rule store is created lazily, the first time a segmented rule is
                            // seen.
                            if (selector.ruleStore == null) {
                                selector.ruleStore = new FunctionRuleStore(selector.appContext);
                            }

                            // Only a value that came straight from this read is recorded, not one
                            // the tracker substituted; for example, parsed 3.0 with shown 3.0 is
                            // recorded, but parsed null with shown 3.0 is not.
                            if (parsed != null && parsed.equals(shown)) {
                                selector.ruleStore.recordValue(binding, rule, parsed);
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        // an invalid rule is not recorded
                    }
                }
            }

            boolean special = StateStepper.isSpecialKey(binding.action);
            // For special keys, only this exact error text sets aiktvClosed, which clears
            // lastValue and selects the AIKTV text below.
            boolean aiktvClosed = special && "请打开 AIKTV 无麦K歌页面".equals(this.error);
            if (aiktvClosed) {
                selector.lastValue = null;
            }

            String text;
            // A special key with no current value falls back to lastValue when one is known,
            // formatted from its string form.
            if (special && shown == null) {
                if (aiktvClosed) {
                    text = "打开 AIKTV";
                } else if (selector.lastValue == null) {
                    text = "A8 暂不可读";
                } else {
                    text = FloatingSelector.formatValue(binding, String.valueOf(selector.lastValue), selector.lastValue);
                }
            } else {
                // Tracked bindings format the tracker's value, so the text matches shown; other
                // bindings format the raw read.
                text = FloatingSelector.formatValue(binding, FloatingSelector.isTracked(binding) && shown != null ? String.valueOf(shown) : this.value, shown);
            }

            if (EffectSettings.isContinuousCommand(binding.action) && this.error != null) {
                text = text + " · 未连接";
            }

            // The formatted text replaces the unreadable text unless an error occurred under
            // strictStatus or on a property-id binding.
            if (!selector.strictStatus && !PropertyStateHelper.hasPropertyId(binding) || this.error == null) {
                display = text;
            }

            if (selector.statusText != null) {
                selector.statusText.setText(display);
            }

            if (special && selector.valueIndicator != null) {
                // View.INVISIBLE hides the indicator but keeps its layout space.
                selector.valueIndicator.setVisibility(shown == null && selector.lastValue == null ? View.INVISIBLE : View.VISIBLE);
            }

            selector.applyValue(binding, shown);
            if (selector.isPanelActive() && EffectSettings.isContinuousCommand(binding.action) && this.error != null) {
                // Continuous commands with an error send the panel a level from computePermille;
                // the check below also sends -1 when shown is null, so both calls can run for one
                // read.
                selector.panel.showStatus(display, selector.levelMapper.computePermille(binding, shown));
            }

            if (selector.isPanelActive() && shown == null) {
                selector.panel.showStatus(display, -1);
            }

            selector.onStatusRead(binding);
        }
    }
}
