package com.lanvevio.jiplus;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 旋钮推荐方案: lists the knob scheme templates; a chosen one is previewed first, each slot with the
 * catalog's suggestion for the current car (slots with one clear match come filled) and its
 * status (a filled slot: its function's description). A tap picks a slot's function, more
 * templates can be combined and reordered, then ButtonActionCatalog checks and saves the scheme
 * (the old one kept as the level to restore; a configuration changed since opening is refused),
 * as KeySchemeManager previews key plans.
 */
final class RotaryPresetPicker {
    private RotaryPresetPicker() { }

    static void openRotaryDialog(Activity activity, DeviceRepository repository, FunctionCatalog catalog,
                                 CarControl platform, String key, Runnable onDone) {
        SchemeSet.PlanSetConfig active = repository.getDeviceOperation(key).activeKnobTemplate();
        List<SchemeSet.PlanTemplate> templates = SchemeSet.templates;
        String[] titles = new String[templates.size()];
        String[] hints = new String[templates.size()];
        for (int i = 0; i < titles.length; i++) {
            SchemeSet.PlanTemplate template = templates.get(i);
            boolean inUse = active != null && template.id.equals(active.selected);
            titles[i] = template.title + (inUse ? "（正在使用）" : "");
            hints[i] = template.description;
        }
        ViewFactory.showListDialog(activity, "旋钮推荐方案", repository.getDisplayName(key), titles, hints, (dialog, which) -> {
            // The catalog captures the car, the device's configuration and the library now, so a
            // change before saving is refused by its own checks.
            ButtonActionCatalog engine = new ButtonActionCatalog(activity, repository, catalog, platform, key);
            List<SchemeSet.Plan> plans = new ArrayList<>();
            plans.add(engine.suggestPlan(templates.get(which)));
            LinearLayout content = ViewFactory.createColumn(activity);
            fillPreview(activity, engine, plans, content);
            ViewFactory.showDialog(activity, "方案预览", repository.getDisplayName(key), content, "确认应用", "取消", () -> {
                // The first plan is the one in use; the catalog resolves each slot and saves.
                String error = engine.buildScheme(plans, plans.get(0).template);
                if (!error.isEmpty()) {
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                    return false;
                }
                Toast.makeText(activity, "已切换到旋钮方案：" + plans.get(0).templateOf().title, Toast.LENGTH_SHORT).show();
                if (onDone != null) onDone.run();
                return true;
            });
        });
    }

    /** Each plan's slots with the catalog's status or the chosen function; a tap picks the slot's function, and plans can be combined and reordered. */
    private static void fillPreview(Activity activity, ButtonActionCatalog engine, List<SchemeSet.Plan> plans, LinearLayout content) {
        content.removeAllViews();
        Runnable refresh = () -> fillPreview(activity, engine, plans, content);
        for (SchemeSet.Plan plan : plans) {
            content.addView(ViewFactory.createBodyText(activity, plan.templateOf().title));
            for (String slot : plan.order) {
                String chosen = plan.slots.containsKey(slot) ? plan.slots.get(slot) : "";
                PageModeViews.addTileItem(activity, content, R.drawable.bg_tile_blue, R.drawable.ic_layers,
                        SchemeSet.functionsByKey.get(slot).label + " · " + engine.labelFor(chosen),
                        chosen.isEmpty() ? engine.describeStatus(slot) : engine.describe(chosen), view -> pickSlot(activity, engine, plan, slot, refresh));
            }
        }
        PageModeViews.addTileItem(activity, content, R.drawable.bg_tile_blue, R.drawable.ic_layers,
                "组合多套", "单套或组合多套", view -> addPlan(activity, engine, plans, refresh));
        if (plans.size() > 1) {
            PageModeViews.addTileItem(activity, content, R.drawable.bg_tile_blue, R.drawable.ic_layers,
                    "调整组合顺序", "只修改预览，应用前不保存", view -> movePlan(activity, plans, refresh));
        }
    }

    private static void pickSlot(Activity activity, ButtonActionCatalog engine, SchemeSet.Plan plan, String slot, Runnable refresh) {
        KeySchemeManager.showSlotPicker(activity, SchemeSet.functionsByKey.get(slot).label, engine.describeStatus(slot),
                engine.candidatesFor(slot), id -> {
                    plan.slots.put(slot, id);
                    refresh.run();
                });
    }

    /** Another template joins the combination, suggested as the first one was. */
    private static void addPlan(Activity activity, ButtonActionCatalog engine, List<SchemeSet.Plan> plans, Runnable refresh) {
        List<SchemeSet.PlanTemplate> others = new ArrayList<>();
        for (SchemeSet.PlanTemplate template : SchemeSet.templates) {
            boolean chosen = false;
            for (SchemeSet.Plan plan : plans) chosen |= plan.template.equals(template.id);
            if (!chosen) others.add(template);
        }
        String[] titles = new String[others.size()];
        String[] hints = new String[others.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = others.get(i).title;
            hints[i] = others.get(i).description;
        }
        ViewFactory.showListDialog(activity, "组合多套", null, titles, hints, (dialog, which) -> {
            plans.add(engine.suggestPlan(others.get(which)));
            refresh.run();
        });
    }

    private static void movePlan(Activity activity, List<SchemeSet.Plan> plans, Runnable refresh) {
        String[] names = new String[plans.size()];
        for (int i = 0; i < names.length; i++) names[i] = plans.get(i).templateOf().title;
        PageModeViews.showSelectionDialog(activity, "选择要移动的方案", "只修改预览，应用前不保存", names, (dialog, which) ->
                PageModeViews.showSelectionDialog(activity, names[which], "选择移动方向", new String[]{"上移", "下移"}, (direction, value) -> {
                    int target = Math.max(0, Math.min(plans.size() - 1, which + (value == 0 ? -1 : 1)));
                    plans.add(target, plans.remove(which));
                    refresh.run();
                }));
    }
}
