package com.lanvevio.jiplus;

import android.app.Activity;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * 旋钮推荐方案：列出旋钮方案模板；选中一个后，按当前车型为这台旋钮生成方案（能唯一确定的槽位
 * 自动配好功能），原方案留作可恢复的上一层，再保存。配置在打开后被改过时拒绝保存。
 */
final class RotaryPresetPicker {
    private RotaryPresetPicker() { }

    static void openRotaryDialog(Activity activity, DeviceRepository repository, FunctionCatalog catalog,
                                 CarControl platform, String key, Runnable onDone) {
        String car = CarModels.getCurrent().id;
        long revision = repository.getCombinedRevision(key);
        ActionConfig config = repository.getDeviceOperation(key);
        String snapshot = config.toJson();
        SchemeSet.PlanSetConfig active = config.activeKnobTemplate();
        List<SchemeSet.PlanTemplate> templates = SchemeSet.templates;
        String[] titles = new String[templates.size()];
        String[] hints = new String[templates.size()];
        for (int i = 0; i < titles.length; i++) {
            SchemeSet.PlanTemplate template = templates.get(i);
            boolean inUse = active != null && template.id.equals(active.selected);
            titles[i] = template.title + (inUse ? "（正在使用）" : "");
            hints[i] = template.description;
        }
        ViewFactory.showListDialog(activity, "旋钮推荐方案", repository.getDisplayName(key), titles, hints,
                (dialog, which) -> apply(activity, repository, catalog, platform, key, car, revision, snapshot,
                        active, templates.get(which), onDone));
    }

    private static void apply(Activity activity, DeviceRepository repository, FunctionCatalog catalog,
                              CarControl platform, String key, String car, long revision, String snapshot,
                              SchemeSet.PlanSetConfig active, SchemeSet.PlanTemplate template, Runnable onDone) {
        if (!car.equals(CarModels.getCurrent().id)) {
            Toast.makeText(activity, "车型已改变，请重新打开", Toast.LENGTH_LONG).show();
            return;
        }
        SchemeSet.PlanSetConfig next = new SchemeSet.PlanSetConfig();
        next.plans.add(new ButtonActionCatalog(activity, repository, catalog, platform, key).suggestPlan(template));
        next.selected = template.id;
        try {
            if (active != null) next.previous = active.toJson();
            ActionConfig updated = new ActionConfig(snapshot);
            updated.putKnobTemplate(car, next);
            if (!repository.commitDeviceOperations(Collections.singletonMap(key, updated),
                    Collections.singletonMap(key, revision), Collections.singletonMap(key, snapshot))) {
                Toast.makeText(activity, "保存失败或配置已改变，原方案未被覆盖", Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
            Toast.makeText(activity, "方案保存失败，原方案保持", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(activity, "已切换到旋钮方案：" + template.title, Toast.LENGTH_SHORT).show();
        if (onDone != null) onDone.run();
    }
}
