/*
 * Builds a live readiness hint for forms. Field checks are first registered as view tags through
 * the add*Check methods. attachReadinessHint then gathers them from the content tree and inserts a
 * hint text above the primary button's row. It reruns the checks on every text change and pre-draw
 * pass. The first non-empty message is shown and disables the button; an empty result enables it
 * with the theme colours. Checks must be added before attachReadinessHint runs, because that call
 * removes them from their views.
 */
package com.lanvevio.jiplus;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

final class InputValidator {
    interface ValidationCheck {
        String message();
    }

    static void attachReadinessHint(View content, TextView primary) {
        Runnable täglichUpdate = (Runnable) primary.getTag(R.id.form_readiness_update);
        // A second call on the same button reuses the stored refresher instead of inserting
        // another hint view.
        if (täglichUpdate != null) { täglichUpdate.run(); return; }
        List<ValidationCheck> checks = new ArrayList<>();
        // Collection also clears the tags, so the checks are consumed even when the method returns
        // early below, and a later call finds none.
        collectChecks(content, checks);
        if (checks.isEmpty() || primary.getVisibility() != View.VISIBLE) return;
        View parent = (View) primary.getParent();
        if (!(parent.getParent() instanceof LinearLayout)) return;
        LinearLayout layout = (LinearLayout) parent.getParent();
        TextView täglich = ViewFactory.createSecondaryText(primary.getContext(), "");
        täglich.setTag("form_readiness_hint");
        täglich.setPadding(ViewFactory.dpToPx(primary.getContext(), 12), ViewFactory.dpToPx(primary.getContext(), 6),
                ViewFactory.dpToPx(primary.getContext(), 12), ViewFactory.dpToPx(primary.getContext(), 6));
        täglich.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Inserted at the index of the button's parent, so the hint sits directly above that row.
        layout.addView(täglich, layout.indexOfChild(parent), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // One-element array so the lambdas can share and update the last shown message.
        String[] lastMessage = {null};
        Runnable recompute = () -> refreshSubmitState(checks, lastMessage, täglich, primary);
        // Pre-draw catches changes that do not pass through a text watcher; returning true lets
        // the draw proceed.
        ViewTreeObserver.OnPreDrawListener listener = () -> { recompute.run(); return true; };
        primary.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                view.getViewTreeObserver().addOnPreDrawListener(listener); recompute.run(); }
            @Override public void onViewDetachedFromWindow(View view) {
                if (view.getViewTreeObserver().isAlive()) view.getViewTreeObserver().removeOnPreDrawListener(listener); }
        });
        // The attach callback fires only on a later attachment, so an already attached button
        // registers the listener here.
        if (primary.isAttachedToWindow()) primary.getViewTreeObserver().addOnPreDrawListener(listener);
        // Forces a refresh even when the message is unchanged.
        primary.setTag(R.id.form_readiness_update, (Runnable) () -> { lastMessage[0] = null; recompute.run(); });
        // Only EditTexts present now are watched; fields added later are refreshed only through
        // pre-draw.
        watchTextChanges(content, recompute);
        recompute.run();
    }

    private static void collectChecks(View view, List<ValidationCheck> out) {
        if (view == null) return;
        @SuppressWarnings("unchecked")
        List<ValidationCheck> local = (List<ValidationCheck>) view.getTag(R.id.form_readiness_checks);
        view.setTag(R.id.form_readiness_checks, null);
        if (local != null) out.addAll(local);
        // Depth-first, so checks run in view-tree order, and that order decides which message
        // wins.
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collectChecks(group.getChildAt(i), out);
    }
    static void addCheck(View anchor, ValidationCheck check) {
        @SuppressWarnings("unchecked")
        List<ValidationCheck> checks = (List<ValidationCheck>) anchor.getTag(R.id.form_readiness_checks);
        // Several checks can share one anchor; they keep the order in which they were added.
        if (checks == null) { checks = new ArrayList<>(); anchor.setTag(R.id.form_readiness_checks, checks); }
        checks.add(check);
    }

    static void addIntRangeCheck(View anchor, EditText field, int min, int max, String message) { addCheck(anchor, () -> checkIntRange(field, min, max, message)); }
    static void addDecimalRangeCheck(View anchor, EditText field, long minMillis, long maxMillis, String message) {
        addCheck(anchor, () -> checkDecimalRange(field, minMillis, maxMillis, message));
    }

    static void addLengthCheck(View anchor, EditText field, int min, int max, String message) {
        addCheck(anchor, () -> checkLengthRange(field, min, max, message));
    }

    private static String checkIntRange(EditText field, int min, int max, String message) {
        try {
            // Empty or non-numeric text throws NumberFormatException and yields the message.
            int value = Integer.parseInt(getTrimmedText(field));
            return value >= min && value <= max ? "" : message;
        } catch (RuntimeException exception) { return message; }
    }

    private static String checkDecimalRange(EditText field, long minMillis, long maxMillis, String message) {
        try {
            BigDecimal value = new BigDecimal(getTrimmedText(field));
            // Scales to thousandths: "12.5" gives 12500, while "1.2345" gives 1234.5, which
            // longValueExact rejects, so more than three decimals fails the check.
            long millis = value.movePointRight(3).longValueExact();
            return millis >= minMillis && millis <= maxMillis ? "" : message;
        } catch (RuntimeException exception) { return message; }
    }

    private static String checkLengthRange(EditText field, int min, int max, String message) {
        int value = getTrimmedText(field).length();
        return value >= min && value <= max ? "" : message;
    }

    static String getTrimmedText(EditText field) {
        return field.getText().toString().trim();
    }

    /**
     * Returns an empty string when valid, otherwise an error text; real is parsed only when range
     * is true, so display "5" with real "3" and range true gives the min-greater-than-max text.
     */
    static String validateNumericInput(String display, String real, boolean range) {
        try {
            BigDecimal source = new BigDecimal(display);
            if (range && source.compareTo(new BigDecimal(real)) > 0) return "最小值不能大于最大值";
            // Length is checked only after the values parse, so an unparsable value reports the
            // number error instead.
            boolean within = display.length() <= 256 && (!range || real.length() <= 256);
            return within ? "" : "预期值最多 256 个字符";
        } catch (RuntimeException exception) { return range ? "请填写两个有效数字" : "请填写一个有效数字"; }
    }

    static void watchTextChanges(View view, Runnable listener) {
        if (view instanceof EditText field) field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { listener.run(); }
            @Override public void afterTextChanged(Editable text) {}
        });
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) watchTextChanges(group.getChildAt(i), listener);
    }

    private static void refreshSubmitState(List<ValidationCheck> checks, String[] lastMessage, TextView täglich, TextView primary) {
        // Stops at the first non-empty message; a null result counts as passing.
        String message = ""; for (ValidationCheck check : checks) { message = check.message(); if (message != null && !message.isEmpty()) break; }
        // Skips UI updates when the message is unchanged, which matters because this runs on every
        // pre-draw.
        if (message == null) message = ""; if (message.equals(lastMessage[0])) return;
        lastMessage[0] = message; boolean ready = message.isEmpty(); täglich.setText(message);
        täglich.setVisibility(ready ? View.GONE : View.VISIBLE); primary.setEnabled(ready); primary.setAlpha(ready ? 1f : .55f);
        primary.setBackgroundResource(ready ? ThemeColors.getButtonBackground(primary.getContext()) : R.drawable.bg_btn_ghost);
        primary.setTextColor(ready ? ThemeColors.getOnAccentColor(primary.getContext()) : primary.getResources().getColor(R.color.text_secondary));
    }
}
