package com.lanvevio.jiplus;

import android.app.Activity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** The Say app's background talk in the function library: its start and stop functions. */
final class SayDialogs {
    private SayDialogs() {}

    /**
     * With enabled, adds the Say background talk start and stop functions the library lacks, so
     * they can be bound to a key; without, removes them.
     */
    static void setBackgroundEnabled(Activity activity, FunctionCatalog store, boolean enabled) {
        String[] prefixes = {BroadcastPolicy.BACKGROUND_START_PREFIX, BroadcastPolicy.BACKGROUND_STOP_PREFIX};
        List<FunctionCatalog.Binding> added = new ArrayList<>();
        for (String prefix : prefixes) {
            FunctionCatalog.Binding existing = null;
            for (FunctionCatalog.Binding binding : store.allBindings()) {
                if (prefix.equals(binding.action)) existing = binding;
            }
            if (enabled && existing == null) {
                added.add(new FunctionCatalog.Binding(store.newFunctionId(),
                        BroadcastPolicy.actionLabel(prefix), prefix, 0, 0, "MENU"));
            } else if (!enabled && existing != null) {
                store.removeBinding(existing.id);
            }
        }
        if (!added.isEmpty() && !store.appendBindings(added)) {
            Toast.makeText(activity, "保存失败，请检查功能库数据", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(activity, enabled ? "Say 后台喊话已加入功能库" : "已移除 Say 后台喊话", Toast.LENGTH_SHORT).show();
    }
}
