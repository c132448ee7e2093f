/*
 * Shows a list of options as a floating system overlay driven by rotary key codes and by touch.
 * show builds the window and starts a 10-second inactivity timer; the caller must route keys
 * through handleKey while isShowing is true, because the window is not focusable. Confirming
 * passes the chosen index to onSelect, while cancel, timeout and the cancel button run onConfirm;
 * both paths remove the window first. isEnabled is checked on every key and action, and a false
 * result closes the picker without any callback.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

final class RotaryPickerOverlay {
    private final Context context;
    private final WindowManager windowManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IntConsumer onSelect;
    private final BooleanSupplier isEnabled;
    private final Runnable onConfirm;
    private final List<TextView> itemViews = new ArrayList<TextView>();
    private final Runnable autoDismiss = this::onTimeout;
    final String title;
    final boolean wrapAround;
    private LinearLayout overlayLayout;
    private int selectedIndex;
    private boolean showing;

    RotaryPickerOverlay(Context context, String title, boolean wrapAround, BooleanSupplier isEnabled,
                        IntConsumer onSelect, Runnable onConfirm) {
        this.context = ThemeColors.themedContext(context);
        this.title = title;
        this.wrapAround = wrapAround;
        this.isEnabled = isEnabled;
        this.onSelect = onSelect;
        this.onConfirm = onConfirm;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    boolean isShowing() { return showing; }

    /** step 为 0 时按键码决定方向：54 向前，其余旋转键向后。 */
    boolean handleKey(int keyCode, int step) {
        // Returning false lets the caller handle the key itself when no picker is open; while one
        // is open every key is consumed, including keys with no action.
        if (!showing) return false;
        if (!BoolUtils.evaluate(isEnabled)) {
            dismiss();
            return true;
        }
        // Any key, even one with no action, pushes the timeout back by another 10 seconds.
        resetAutoDismiss();
        if (ModelCodeChecker.isRotationKey(keyCode)) {
            if (step == 0) step = keyCode == 54 ? -1 : 1;
            // The sum is taken as a long and wrapped back into range: index 0 with step -1 over 5
            // items gives -1, which becomes 4.
            long next = ((long) selectedIndex + step) % itemViews.size();
            selectedIndex = (int) (next < 0L ? next + itemViews.size() : next);
            refreshHighlight();
        } else if (keyCode == 49) {
            confirmSelection();
        } else if (keyCode == 50 || keyCode == 52) {
            cancelAndNotify();
        }
        return true;
    }

    boolean show(String title, List<String> options, int selectedIndex) {
        // Without overlay permission, while disabled or with no options, nothing is created and
        // false is returned.
        if (!Settings.canDrawOverlays(context) || !BoolUtils.evaluate(isEnabled)
                || options.isEmpty()) return false;
        overlayLayout = new LinearLayout(context);
        overlayLayout.setOrientation(LinearLayout.VERTICAL);
        final int pad = dpToPx(16);
        overlayLayout.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(resolveColor(R.color.card));
        bg.setCornerRadius(dpToPx(18));
        overlayLayout.setBackground(bg);
        overlayLayout.setElevation(dpToPx(10));

        TextView titleView = createLabel(title, 22.0f);
        overlayLayout.addView(titleView);

        TextView hintView = createLabel("旋转选择 · 单击确认 · 双击或长按取消", 16.0f);
        hintView.setPadding(0, dpToPx(8), 0, dpToPx(12));
        overlayLayout.addView(hintView);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setScrollbarFadingEnabled(false);
        LinearLayout itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(itemContainer);

        for (int index = 0; index < options.size(); index++) {
            TextView item = createLabel(options.get(index), 20.0f);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
            item.setMinimumHeight(dpToPx(58));
            item.setContentDescription(options.get(index));
            final int position = index;
            item.setOnClickListener(v -> onItemClick(position, v));
            itemContainer.addView(item, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemViews.add(item);
        }

        Display display = windowManager.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        // Width is capped at 640 dp and at the screen width less 32 dp, height at 520 dp and the
        // screen height less 80 dp; at density 2 on a 1920 by 720 screen that gives 1280 by 560
        // pixels.
        int popupWidth = Math.max(1, Math.min(dpToPx(640), screenSize.x - dpToPx(32)));
        int popupHeight = Math.max(1, Math.min(dpToPx(520), screenSize.y - dpToPx(80)));
        // Zero height with weight 1 makes the list take whatever height the title, hint and cancel
        // button leave, scrolling when the options do not fit.
        overlayLayout.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView cancelButton = createLabel("取消", 18.0f);
        cancelButton.setMinimumHeight(dpToPx(48));
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setOnClickListener(v -> onCancelClick(v));
        overlayLayout.addView(cancelButton);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                popupWidth,
                popupHeight,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setTitle("吉+ · " + title);

        // The requested index is clamped into the list, so -3 becomes 0 and 9 with 5 options
        // becomes 4.
        this.selectedIndex = Math.max(0, Math.min(options.size() - 1, selectedIndex));
        try {
            windowManager.addView(overlayLayout, layoutParams);
            showing = true;
            refreshHighlight();
            resetAutoDismiss();
            return true;
        } catch (RuntimeException e) {
            // If the window manager refuses the view, the built state is dropped and showing stays
            // false.
            itemViews.clear();
            overlayLayout = null;
            return false;
        }
    }

    void dismiss() {
        // Clearing all callbacks also stops the pending timeout; when nothing is showing, only the
        // view references are cleared.
        handler.removeCallbacksAndMessages(null);
        if (showing) {
            showing = false;
            try {
                windowManager.removeViewImmediate(overlayLayout);
            } catch (RuntimeException ignored) {
            }
        }
        itemViews.clear();
        overlayLayout = null;
    }

    private void resetAutoDismiss() {
        handler.removeCallbacks(autoDismiss);
        handler.postDelayed(autoDismiss, 10_000);
    }

    private void onTimeout() { cancelAndNotify(); }

    private void onItemClick(int index, View view) {
        selectedIndex = index;
        confirmSelection();
    }

    private void onCancelClick(View view) { cancelAndNotify(); }

    private void confirmSelection() {
        if (!BoolUtils.evaluate(isEnabled)) {
            dismiss();
            return;
        }
        // The index is read before dismiss, and onSelect runs only after the window is gone and
        // the item list is cleared.
        int index = selectedIndex;
        dismiss();
        onSelect.accept(index);
    }

    private void cancelAndNotify() {
        // This is read before dismiss, which resets showing; a second call after the picker has
        // closed therefore runs no callback.
        boolean shouldNotify = showing && BoolUtils.evaluate(isEnabled);
        dismiss();
        if (shouldNotify && onConfirm != null) onConfirm.run();
    }

    private void refreshHighlight() {
        for (int index = 0; index < itemViews.size(); index++) {
            TextView item = itemViews.get(index);
            boolean selected = index == selectedIndex;
            item.setTextColor(selected ? ThemeColors.getOnAccentColor(context) : resolveColor(R.color.text));
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dpToPx(10));
            background.setColor(selected ? ThemeColors.getAccentColor(context) : resolveColor(R.color.card));
            item.setBackground(background);
        }
        final TextView selectedView = itemViews.get(selectedIndex);
        // The scroll is posted so it runs after layout gives the item its size; ensureVisible
        // skips it if the picker has closed in the meantime.
        selectedView.post(() -> ensureVisible(selectedView));
    }

    private void ensureVisible(TextView item) {
        if (showing) item.requestRectangleOnScreen(new Rect(0, 0, item.getWidth(), item.getHeight()), true);
    }

    private TextView createLabel(String text, float size) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(resolveColor(R.color.text));
        textView.setTextSize(size);
        return textView;
    }

    private int dpToPx(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private int resolveColor(int id) {
        return context.getResources().getColor(id);
    }
}
