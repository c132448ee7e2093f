/*
 * Builds a dialog where the user picks one saved knob and sets, separately for clockwise and
 * counterclockwise turns, whether menu cards move left (-1) or right (+1), saving each choice
 * through DeviceRepository. showDirectionSettings wires every button to static helpers that share
 * one mutable selected-knob index and a refresh runnable, which rewrites the button texts from the
 * stored steps. CardFlipView draws a wrapping carousel of five demo labels and animates a one-step
 * flip, used both after a save and by the two simulate buttons. A running flip is cancelled when
 * the dialog is dismissed or the view is detached.
 */
package com.lanvevio.jiplus;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

final class CardDirectionDialog {
    static void showDirectionSettings(
            MainActivity activity, DeviceRepository selectorSettings, String initialMac) {
        List<String> macs = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Only profiles whose kind is "knob" are offered; macs and labels stay index-aligned, so
        // one index addresses both lists.
        for (DeviceRepository.DeviceInfo device : selectorSettings.loadProfiles()) {
            if ("knob".equals(device.kind)) {
                macs.add(device.mac);
                labels.add(selectorSettings.getDisplayName(device.mac));
            }
        }
        // With no knob there is nothing to configure, so a toast asks the user to add one and no
        // dialog opens; the code below can therefore rely on index 0 existing.
        if (macs.isEmpty()) {
            Toast.makeText(activity, "请先添加旋钮，再设置卡片方向", Toast.LENGTH_LONG).show();
            return;
        }
        // A one-element array lets the click lambdas share and change the selection. indexOf
        // returns -1 when the key built from initialMac is not a listed knob, and max clamps that
        // to the first knob.
        int[] selectedIndex = new int[]{Math.max(0, macs.indexOf(DeviceRepository.normalizeKey(initialMac)))};
        ViewGroup root = ViewFactory.createColumn(activity);
        TextView currentDevice = ViewFactory.createButton(activity, "", false);
        root.addView(currentDevice);
        TextView clockwise = ViewFactory.createButton(activity, "", false);
        TextView counterclockwise = ViewFactory.createButton(activity, "", false);
        root.addView(clockwise);
        root.addView(counterclockwise);
        TextView hint = ViewFactory.createSecondaryText(activity, "");
        root.addView(hint);
        CardFlipView flipView = new CardFlipView(activity);
        root.addView(flipView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ViewFactory.dpToPx(activity, 240)));
        TextView selectedName = ViewFactory.createBodyText(activity, "演示选中：空调");
        root.addView(selectedName);
        // Rereads both stored steps for the current knob each time it runs; it runs once before
        // the dialog shows and again after every knob change or successful save.
        Runnable refreshLabels = () -> setDirectionLabels(macs, selectedIndex, selectorSettings,
                currentDevice, labels, clockwise, counterclockwise, hint);
        currentDevice.setOnClickListener(view -> showRotaryPicker(
                activity, labels, selectedIndex, refreshLabels, view));
        View.OnClickListener chooseDirection = view -> showSaveDirectionDialog(
                activity, true, macs, selectedIndex, selectorSettings,
                refreshLabels, flipView, selectedName, view);
        clockwise.setOnClickListener(chooseDirection);
        View.OnClickListener chooseDirectionReverse = view -> showSaveDirectionDialog(
                activity, false, macs, selectedIndex, selectorSettings,
                refreshLabels, flipView, selectedName, view);
        counterclockwise.setOnClickListener(chooseDirectionReverse);
        ViewGroup buttons = ViewFactory.createRow(activity);
        // true is a simulated clockwise step and false a counterclockwise one; each button's
        // lambda captures its own value.
        for (boolean direction : new boolean[]{true, false}) {
            TextView button = ViewFactory.createButton(activity,
                    direction ? "模拟顺时针一格" : "模拟逆时针一格",
                    false);
            buttons.addView(button, new LinearLayout.LayoutParams(
                    0, ViewFactory.dpToPx(activity, 72), 1f));
            View.OnClickListener animateClick = view -> startFlipAnimation(macs, selectedIndex, flipView, direction, selectorSettings, selectedName, view);
            button.setOnClickListener(animateClick);
        }
        root.addView(buttons);
        refreshLabels.run();
        // Dismissal cancels the preview so the animator stops invalidating a view that is going
        // away.
        ViewFactory.showAlert(activity, "3D 卡片转向",
                "下面只演示选卡，不执行车辆功能", root, null, "完成", null)
                .setOnDismissListener(closedDialog -> stopPreview(flipView, closedDialog));
    }

    /**
     * which is the chosen row position, which equals the knob's index in labels and macs because
     * the picker lists labels in order.
     */
    private static void onOptionSelected(int[] index, Runnable refresher, DialogInterface dialog, int which) {
        index[0] = which;
        refresher.run();
    }

    private static void showRotaryPicker(MainActivity activity, List<String> labels, int[] index, Runnable refresher, View anchor) {
        ViewFactory.showChoiceDialog(activity, "选择旋钮", "每台旋钮分别保存方向", labels.toArray(new String[0]),
                (dialog, which) -> onOptionSelected(index, refresher, dialog, which));
    }

    private static void showSaveDirectionDialog(MainActivity activity, boolean forwardPhysical, List<String> deviceKeys, int[] selectedIndex, DeviceRepository selectorSettings, Runnable onSaved, CardFlipView flipView, TextView selectedName, View anchor) {
        ViewFactory.showChoiceDialog(activity, forwardPhysical ? "顺时针拧时" : "逆时针拧时", "选择后立即保存，并演示拧动一格的效果",
                new String[]{"卡片向左转", "卡片向右转"},
                (dialog, which) -> saveDirection(deviceKeys, selectedIndex, selectorSettings, forwardPhysical, activity, onSaved, flipView, selectedName, dialog, which));
    }

    /**
     * Row 0 ("向左转") stores -1 and row 1 stores +1, and the same value drives the demo flip, so the
     * card moves the way just chosen. On a false return nothing is refreshed and a toast asks the
     * user to retry.
     */
    private static void saveDirection(List<String> deviceKeys, int[] selectedIndex, DeviceRepository selectorSettings, boolean forwardPhysical, MainActivity activity, Runnable onSaved, CardFlipView flipView, TextView selectedName, DialogInterface dialog, int which) {
        String mac = deviceKeys.get(selectedIndex[0]);
        int saved = which == 0 ? -1 : 1;
        if (selectorSettings.saveBrowseDirection(mac, forwardPhysical, saved)) {
            onSaved.run();
            flipView.flipBy(saved, selectedName);
        } else {
            Toast.makeText(activity, "方向保存失败，请重试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves the card step for a simulated turn from the two stored steps via
     * SignUtil.scaleBySign, passing +1 for clockwise and -1 for counterclockwise, then flips by
     * that step.
     */
    static void startFlipAnimation(List<String> deviceKeys, int[] selectedIndex, CardFlipView flipView, boolean forwardPhysical, DeviceRepository selectorSettings, TextView selectedName, View anchor) {
        String mac = deviceKeys.get(selectedIndex[0]);
        flipView.flipBy(SignUtil.scaleBySign(
                forwardPhysical ? 1 : -1,
                selectorSettings.getMenuCardBrowseStep(mac, true),
                selectorSettings.getMenuCardBrowseStep(mac, false)), selectedName);
    }

    private static void stopPreview(CardFlipView flipView, DialogInterface dialog) {
        flipView.cancelAnimation();
    }

    /**
     * Negative steps read as left; zero and positive steps read as right.
     */
    private static String directionName(int direction) {
        return direction < 0 ? "左" : "右";
    }

    private static void setDirectionLabels(List<String> deviceKeys, int[] selectedIndex, DeviceRepository selectorSettings, TextView currentDevice, List<String> labels, TextView clockwise, TextView counterclockwise, TextView hint) {
        String mac = deviceKeys.get(selectedIndex[0]);
        int cwDirection = selectorSettings.getMenuCardBrowseStep(mac, true);
        int ccwDirection = selectorSettings.getMenuCardBrowseStep(mac, false);
        currentDevice.setText("当前旋钮：" + labels.get(selectedIndex[0]) + "  ›");
        clockwise.setText("顺时针拧时，卡片向" + directionName(cwDirection) + "转  ›");
        counterclockwise.setText("逆时针拧时，卡片向" + directionName(ccwDirection) + "转  ›");
        // When both turn directions store the same step, the hint warns that either turn browses
        // the same way; otherwise it explains the card ordering.
        hint.setText(cwDirection == ccwDirection
                ? "两个方向都设为向" + directionName(cwDirection) + "，往任意方向拧都会沿同一方向浏览。"
                : "卡片从左到右按配置排列；向左转显示后一项，向右转显示前一项。音量、温度等调节方向不变。");
    }

    private CardDirectionDialog() {}

    static final class CardFlipView extends View {
        private final String[] labels = new String[]{"空调", "音量", "灯光", "座椅", "车窗"};
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Index into labels of the centred card; it changes only when a flip finishes.
         */
        private int selectedIndex;
        /**
         * Slide of all cards measured in card gaps: 0 at rest, moving toward the flip direction
         * during an animation.
         */
        private float offset;
        private ValueAnimator animator;

        CardFlipView(Context context) {
            super(context);
            setContentDescription("3D 卡片转向演示");
        }

        @Override
        protected void onDetachedFromWindow() {
            cancelAnimation();
            super.onDetachedFromWindow();
        }

        /**
         * Listeners are removed before cancel because cancelling a ValueAnimator still fires
         * onAnimationEnd, which would commit the pending index and overwrite the caption.
         */
        void cancelAnimation() {
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
                animator = null;
            }
        }

        /**
         * A new flip drops any flip in progress without committing it. Cards slide by direction
         * over 320 ms; with direction 1 the card drawn in slot -1 reaches the centre, so the new
         * index moves by -direction, wrapped over the labels.
         */
        void flipBy(int direction, TextView selectedName) {
            cancelAnimation();
            offset = 0f;
            int oldIndex = selectedIndex;
            int nextIndex = CarouselMath.wrapOffset(oldIndex, -direction, labels.length);
            animator = ValueAnimator.ofFloat(0f, direction);
            animator.setDuration(320);
            animator.addUpdateListener(animation -> {
                offset = (Float) animation.getAnimatedValue();
                invalidate();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The index is committed and the offset reset together, so the next frame
                    // draws the finished picture at rest.
                    selectedIndex = nextIndex;
                    offset = 0f;
                    animator = null;
                    invalidate();
                    selectedName.setText("卡片向" + directionName(direction) + "转 · 演示选中：" + labels[selectedIndex]);
                }
            });
            animator.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float centerY = getHeight() / 2f;
            // Card width is 30% of the view, capped at 210 dp; the centres sit 6% further apart
            // than that width, so full-size neighbours leave a gap.
            float baseWidth = Math.min(getWidth() * 0.3f, ViewFactory.dpToPx(getContext(), 210));
            float baseHeight = getHeight() * 0.74f;
            float gap = baseWidth * 1.06f;
            // Draw up to three cards on each side of the centre, shrinking with distance.
            for (int slot = -3; slot <= 3; slot++) {
                float distance = slot + offset;
                // Cards more than CarouselMath.sensitivityFor(labels.length) gaps from the centre
                // are skipped.
                if (Math.abs(distance) > CarouselMath.sensitivityFor(labels.length)) continue;
                // Example: distance 0 gives 1.0, distance 1 gives 0.86, distance 2 gives 0.72, and
                // distance 3 would give 0.58, which is raised to the 0.62 floor.
                float scale = Math.max(0.62f, 1f - Math.abs(distance) * 0.14f);
                float centerX = getWidth() / 2f + distance * gap;
                float width = baseWidth * scale;
                float height = baseHeight * scale;
                RectF card = new RectF(centerX - width / 2f, centerY - height / 2f,
                        centerX + width / 2f, centerY + height / 2f);
                // The card within half a gap of the centre gets the accent colour, so the
                // highlight passes to the incoming card halfway through a flip.
                paint.setColor(Math.abs(distance) < 0.5f
                        ? ThemeColors.getAccentColor(getContext()) : 0xff344d66);
                canvas.drawRoundRect(card, ViewFactory.dpToPx(getContext(), 18),
                        ViewFactory.dpToPx(getContext(), 18), paint);
                paint.setColor(0xffffffff);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(ViewFactory.dpToPx(getContext(), 24) * scale);
                // Each slot's label comes from the committed index, so during a flip the labels
                // travel with their cards instead of changing.
                int labelIndex = CarouselMath.wrapAdd(selectedIndex, slot, labels.length);
                // Subtracting the average of ascent and descent centres the glyphs vertically on
                // centerY.
                canvas.drawText(labels[labelIndex], centerX,
                        centerY - (paint.ascent() + paint.descent()) / 2f, paint);
            }
        }
    }
}
