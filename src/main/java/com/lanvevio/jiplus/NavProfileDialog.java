/*
 * Builds and shows a scrolling dialog that edits one knob's navigation profile: its mode,
 * double-tap return, music lock, cycle group and four gesture bindings. Every control mutates the
 * single ButtonSpec fetched at the start. ProfileRefreshRunnable then recomputes the header and
 * which sections show for the current mode, and ActionPickClickListener handles gesture picks. Two
 * one-element arrays tie these together. refreshRef receives the refresh runnable only after all
 * rows are built, and holder receives the AlertDialog only after it is shown, so callbacks and the
 * first refresh must cope with both being empty.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 导航档（按单独按钮）弹窗：方式 / 循环组 / 双击回到锁定 / 手势动作。 */
public final class NavProfileDialog {

    /**
     * Index i of these three arrays, ButtonSpec.MODES and ButtonSpec.MODE_LABELS all describe the
     * same mode, so reordering one means reordering all of them.
     */
    private static final int[] tileBackgrounds = {
            R.drawable.bg_tile_blue, R.drawable.bg_tile_green, R.drawable.bg_tile_orange };
    private static final int[] tileIcons = {
            R.drawable.ic_lock, R.drawable.ic_cycle, R.drawable.ic_click };
    private static final String[] tileHints = {
            "单击锁定／解锁，旋转浏览或调节",
            "单击切组内项，旋转调节当前项",
            "单击／旋转只执行已绑定动作" };

    /**
     * Every control edits the ButtonSpec returned by getKnobNav. The only write-back is setKnobNav
     * in the Save callback, followed by onChanged.
     */
    public static void showNavProfileDialog(final Activity activity, final DeviceRepository settings,
                                            final FunctionCatalog catalog, final String knobId,
                                            final Runnable onChanged) {
        final ButtonSpec knob = settings.getKnobNav(knobId);
        final LinearLayout root = ViewFactory.createColumn(activity);

        // 方式选择：3 个带说明的卡片
        final View[] modeRows = new View[3];
        // Callbacks are created before the refresh runnable exists, so they read it from this slot
        // and skip it while null; it is set just before the first refresh.
        final Runnable[] refreshRef = new Runnable[1];
        for (int i = 0; i < 3; i++) {
            // Copy of i for the anonymous listener, which can only capture effectively final
            // locals.
            final int index = i;
            modeRows[i] = ViewFactory.addMenuRow(activity, root,
                    tileBackgrounds[i], tileIcons[i], ButtonSpec.MODE_LABELS[i],
                    tileHints[i], new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The mode is set first so that updateSelection highlights the new
                            // card and the refresh shows only the sections that mode uses.
                            knob.mode = ButtonSpec.MODES[index];
                            updateSelection(modeRows, knob.mode);
                            if (refreshRef[0] != null) refreshRef[0].run();
                        }
                    });
        }

        // Starts empty; ProfileRefreshRunnable writes the mode description here on each run.
        final TextView header = ViewFactory.createSecondaryText(activity, "");
        LinearLayout.LayoutParams headerP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerP.topMargin = ViewFactory.dpToPx(activity, 12);
        headerP.bottomMargin = ViewFactory.dpToPx(activity, 8);
        root.addView(header, headerP);

        final android.widget.Switch doubleReturn = ViewFactory.createCardSwitch(activity,
                "双击回到锁定浏览（优先于双击绑定）", knob.doubleReturn);
        LinearLayout.LayoutParams doubleReturnP = ViewFactory.createItemParams(activity, false);
        doubleReturnP.topMargin = ViewFactory.dpToPx(activity, 4);
        doubleReturnP.bottomMargin = ViewFactory.dpToPx(activity, 8);
        root.addView(doubleReturn, doubleReturnP);
        // The listener is attached after the switch gets its initial value, so building the dialog
        // fires no callback, and this callback runs no refresh.
        doubleReturn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                knob.doubleReturn = checked;
            }
        });

        // 循环组
        final LinearLayout cycleLayout = ViewFactory.createColumn(activity);
        // Both sections are always added; the refresh shows cycleLayout only in cycle mode and
        // gestureLayout only in gesture mode.
        root.addView(cycleLayout);
        final LinearLayout gestureLayout = ViewFactory.createColumn(activity);
        root.addView(gestureLayout);

        final Switch musicLockSwitch = ViewFactory.createCardSwitch(activity,
                "音乐锁定 · 旋转始终调媒体音量", knob.musicLock);
        LinearLayout.LayoutParams musicLockParams = ViewFactory.createItemParams(activity, true);
        cycleLayout.addView(musicLockSwitch, musicLockParams);
        musicLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                knob.musicLock = checked;
                if (refreshRef[0] != null) refreshRef[0].run();
            }
        });

        TextView cycleDesc = ViewFactory.createSecondaryText(activity, "点选轮换功能（仅当前车型）。不会自动启用功能；未选时不执行。清单顺序为轮换顺序。");
        LinearLayout.LayoutParams cycleDescParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cycleDescParams.topMargin = ViewFactory.dpToPx(activity, 10);
        cycleLayout.addView(cycleDesc, cycleDescParams);

        for (final FunctionCatalog.Binding binding : catalog.allBindings()) {
            // Only functions passing FunctionFilter get a tile. Ids already in knob.group that
            // fail the filter get no tile here and stay in the group untouched.
            if (!FunctionFilter.isSelectedForCar(binding)) continue;
            final View cycleTile = ViewFactory.inflateMenuRow(activity, R.drawable.bg_tile_gray,
                    R.drawable.ic_check, VehicleLabels.functionLabel(binding), "加入这台旋钮的轮换组");
                ViewFactory.setMenuRowSelected(cycleTile, knob.group.contains(binding.id));
                cycleLayout.addView(cycleTile, ViewFactory.createItemParams(activity, false));
                cycleTile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles membership and re-reads it to restyle the tile, so the tile
                        // mirrors knob.group after each click.
                        if (knob.group.contains(binding.id)) knob.group.remove(binding.id);
                        else knob.group.add(binding.id);
                        ViewFactory.setMenuRowSelected(cycleTile, knob.group.contains(binding.id));
                        if (refreshRef[0] != null) refreshRef[0].run();
                    }
                });
        }

        // 手势四个
        final List values = new ArrayList();
        final List displayNames = new ArrayList();
        // values and displayNames are built in lockstep, so equal indexes describe the same
        // choice, and index 0 is the empty value meaning unbound. For example, two selected
        // functions with ids 7 and 9 give values "", "fn:7", "fn:9".
        values.add("");
        displayNames.add("未绑定 · 不执行");
        for (final FunctionCatalog.Binding binding : catalog.allBindings()) {
            if (!FunctionFilter.isSelectedForCar(binding)) continue;
            values.add("fn:" + binding.id);
            displayNames.add("功能 · " + VehicleLabels.functionLabel(binding));
        }
        final String[] gestureLabels = {"单击", "双击", "长按", "旋转"};
        final int[] gestureIcons = {R.drawable.ic_click, R.drawable.ic_double,
                R.drawable.ic_hold, R.drawable.ic_rotate_right};

        // slot indexes knob.bindings as well as gestureLabels and gestureIcons, so bindings needs
        // at least four entries.
        for (int gestureIndex = 0; gestureIndex < 4; gestureIndex++) {
            final int slot = gestureIndex;
            final View row = ViewFactory.inflateMenuRow(activity,
                    R.drawable.bg_tile_blue, gestureIcons[gestureIndex],
                    gestureLabels[gestureIndex], "");
            gestureLayout.addView(row, ViewFactory.createItemParams(activity, gestureIndex == 0));

            // 当前绑定显示为“功能名”，不是原始功能码
            Runnable refreshRow = new Runnable() {
                @Override
                public void run() {
                    // Maps the stored binding back to its display name through its index in
                    // values. A binding absent from values, such as fn:5 when function 5 is not
                    // selected for this car, gives -1. The row then shows a kept-binding note
                    // chosen by isSceneId, and the binding itself is not rewritten.
                    int idx = values.indexOf(knob.bindings[slot]);
                    TextView hint = row.findViewById(R.id.fn_menu_row_hint);
                    hint.setText(idx >= 0 ? (String) displayNames.get(idx)
                            : (DeviceRepository.isSceneId(knob.bindings[slot])
                            ? "已保存的场景绑定（保留）" : "原绑定暂不可用（保留）"));
                    hint.setVisibility(View.VISIBLE);
                }
            };
            // Runs once now so the hint shows the current binding before any pick.
            refreshRow.run();

            // The array refreshRef is passed rather than its entry, because the entry is still
            // null here and is read only when a pick happens.
            View.OnClickListener pickAction = new ActionPickClickListener(activity, gestureLabels, gestureIndex,
                    displayNames, knob, values, refreshRow, refreshRef);
            row.setOnClickListener(pickAction);
        }

        // Stays empty until showDialog returns, so the first refresh.run below posts no
        // DialogShowRunnable; later refreshes do.
        final AlertDialog[] holder = new AlertDialog[1];
        Runnable refresh = new ProfileRefreshRunnable(header, knob, settings, catalog, cycleLayout, gestureLayout,
                doubleReturn, holder, root, activity);
        refreshRef[0] = refresh;
        // Styles the card of the stored mode before the first refresh sets the header and section
        // visibility.
        updateSelection(modeRows, knob.mode);
        refresh.run();

        ScrollView scroll = new ScrollView(ThemeColors.themedContext(activity));
        scroll.setFillViewport(false);
        scroll.addView(root);
        holder[0] = ViewFactory.showDialog(activity, settings.getDisplayName(knobId) + " · 导航档",
                "只改这台旋钮，不影响其他设备", scroll, "保存", "取消",
                new MainActivity.Condition() {
                    @Override
                    public boolean check() {
                        // Returns true without any validation of the edited knob.
                        settings.setKnobNav(knobId, knob);
                        onChanged.run();
                        return true;
                    }
                });
    }

    private static void updateSelection(View[] rows, String mode) {
        // A card is styled selected only when its MODES entry equals mode, so an unrecognised mode
        // leaves all three unselected; the icon of every card is made visible either way.
        for (int i = 0; i < rows.length; i++) {
            // rows and ButtonSpec.MODES are indexed together, so MODES needs at least rows.length
            // (3) entries.
            ViewFactory.styleCard(rows[i], ButtonSpec.MODES[i].equals(mode));
            ImageView tick = rows[i].findViewById(R.id.fn_menu_icon);
            if (tick != null) tick.setVisibility(View.VISIBLE);
        }
    }
}
