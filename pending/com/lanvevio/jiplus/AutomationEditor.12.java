package com.lanvevio.jiplus;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Consumer;

final class AutomationEditor {
    private PanelStack dialogManager;
    private FlowEditorView anchorView;
    private Consumer<String> logSink;
    private TextView statusView;
    private TextView statusView2;
    private LinearLayout rootLayout;
    // Dialogs currently open, in the order they were shown.
    private final java.util.Deque<DialogWrapper> dialogStack = new java.util.ArrayDeque<>();
    private final Map<String, TextView> labelViews;
    final Activity activity;
    final KnobService knobService;
    private final ControlBindingStore store;

    private enum NodeKind { WHEN, LOGIC, BRANCH, THEN, ELSE, SETTINGS }

    private static final class ConditionSpec {
        final String kind; final String value; final String operator; final String label;
        ConditionSpec(String kind, String value, String operator, String label) {
            this.kind     = kind;
            this.value    = value;
            this.operator = operator;
            this.label    = label;
        }
    }
    private static final class IndexHolder { final int index; IndexHolder(int i) { this.index = i; } }

    private enum ChipKind { MODE, JOIN, ITEM, THEN, ELSE }
    private static final class ActionEntry {
        final String label; final ChipKind kind;
        ActionEntry(String l, ChipKind k) { label = l; kind = k; }
    }
    private interface ViewCallback { void apply(TextView view); }

    /** Lays children out left to right, wrapping to a new line when the width runs out. */
    private static final class FlowLayout extends android.view.ViewGroup {
        private final int hSpacing;
        private final int vSpacing;
        FlowLayout(android.content.Context c, int hSpacing, int vSpacing) {
            super(c); this.hSpacing = hSpacing; this.vSpacing = vSpacing;
        }
        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            int width = MeasureSpec.getSize(wSpec);
            int lineW = 0, lineH = 0, totalH = 0;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View ch = getChildAt(i);
                measureChild(ch, wSpec, hSpec);
                int cw = ch.getMeasuredWidth(), ch2 = ch.getMeasuredHeight();
                // Wrap only when the line already holds a child, so a child wider than the row
                // gets its own line instead of leaving an empty one. lineW includes the spacing
                // after each child, so that gap counts toward the limit.
                if (lineW > 0 && lineW + cw > width) { totalH += lineH + vSpacing; lineW = 0; lineH = 0; }
                lineW += cw + hSpacing;
                lineH = Math.max(lineH, ch2);
            }
            // Add the last line's height, which the loop never adds itself; with no children only
            // padding remains.
            totalH += (count > 0 ? lineH : 0);
            totalH += getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(width > 0 ? width : lineW, View.resolveSize(totalH, hSpec));
        }
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int right = r - l, x = getPaddingLeft(), y = getPaddingTop(), lineH = 0;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View ch = getChildAt(i);
                int cw = ch.getMeasuredWidth(), ch2 = ch.getMeasuredHeight();
                // The x > left-padding test keeps the first child of a line from wrapping, even
                // when it overflows.
                if (x > getPaddingLeft() && x + cw > right - getPaddingRight()) {
                    x = getPaddingLeft(); y += lineH + vSpacing; lineH = 0;
                }
                ch.layout(x, y, x + cw, y + ch2);
                x += cw + hSpacing;
                lineH = Math.max(lineH, ch2);
            }
        }
    }

    private final class PopupUpdater {
        int count;
        final java.util.Set<DialogWrapper> snapshot;
        DialogWrapper current;

        /**
         * Dialogs open now are kept; refresh() closes any opened later.
         */
        PopupUpdater() {
            snapshot = new HashSet<>(dialogStack);
        }

        void refresh(LinearLayout body, int totalConditions) {
            DialogWrapper d = current;
            if (d != null && d.isShowing()) {
                if (isRunning()) {
                    dialogManager.dismissAbove(current);
                }
                // Dismiss any dialogs that weren't open when this updater was created.
                for (DialogWrapper other : new ArrayList<>(dialogStack)) {
                    if (other != current && !snapshot.contains(other)) {
                        other.dismiss();
                    }
                }
                int prev = count;
                // Compare with the count from the last refresh, e.g. 2 then 3 reads as added, 3
                // then 3 as updated.
                String action = totalConditions > prev ? "已添加" : (totalConditions < prev ? "已移除" : "已更新");
                TextView status = UiFactory.createBodyText(activity, action + " · 共 " + totalConditions + " 个条件（待保存）");
                status.setTextColor(ThemeUi.getAccentColor(activity));
                body.addView(status);
                // Posted so the scroll runs after the new status view is added.
                body.post(() -> scrollParentToTop(body));
            }
            // Updated even when no dialog is showing, so the next comparison uses the latest
            // total.
            count = totalConditions;
        }

        private static void scrollParentToTop(LinearLayout body) {
            android.view.ViewParent parent = body.getParent();
            // Stops at the first ScrollView ancestor; the loop ends when the parent chain leaves
            // the view tree.
            while (parent instanceof android.view.View) {
                if (parent instanceof ScrollView) {
                    ((ScrollView) parent).smoothScrollTo(0, 0);
                    break;
                }
                parent = parent.getParent();
            }
        }
    }
}
