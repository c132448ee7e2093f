package com.lanvevio.jiplus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the UI tests share: a view by its text or content description, a click on it, and waiting on the main looper. */
final class Views {
    private Views() { }

    /** The first visible view, in layout order, whose text (trimmed) or content description is this text. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (text.equals(Objects.toString(view.getContentDescription(), null))
                || view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The first view of this type in the tree. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Every showing dialog's window, newest first, then the activity's. */
    static List<View> windows(Activity activity) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The view with this text in the newest showing dialog that has one, else in the activity. */
    static View find(Activity activity, String text) {
        for (View root : windows(activity)) {
            View found = find(root, text);
            if (found != null) return found;
        }
        return null;
    }

    /** The view itself or its nearest clickable ancestor (rows wrap their texts). */
    static View clickable(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        return view;
    }

    /** Clicks the view (or the row wrapping it) and runs the main looper. */
    static void click(View view) {
        clickable(view).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view " + text, view);
        click(view);
    }

    static void click(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull("no view " + text, view);
        click(view);
    }

    /** The nth visible text view reading exactly this text, newest window first, clicked. */
    static void click(Activity activity, String text, int nth) {
        List<TextView> found = new ArrayList<>();
        for (View root : windows(activity)) all(root, text, found);
        assertTrue("no view " + text, found.size() > nth);
        click(found.get(nth));
    }

    private static void all(View view, String text, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) found.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), text, found);
    }

    /** The visible view showing exactly this text, newest dialog first, waited for up to 5 s of looper time. */
    static View await(Activity activity, String text) throws InterruptedException {
        for (int round = 0; round < 50; round++) {
            View found = find(activity, text);
            if (found != null) return found;
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        throw new AssertionError("no view " + text);
    }

    /** Clicks the view showing this text once it is shown, and lets 300 ms of looper time pass. */
    static void clickShown(Activity activity, String text) throws InterruptedException {
        clickable(await(activity, text)).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    static void await(BooleanSupplier done) { await("the condition", done); }

    /** Runs the main looper until done holds, failing after 8 s. */
    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 8000L;
        while (!done.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
