/*
 * Works out the menu category name for each function binding and groups bindings under those
 * names. A name comes from the first non-empty source: the repository override, then
 * capabilityCategory, then menuCategory (where "Sys" maps to a fixed label), then a guess from the
 * title and action. groupItems either groups by name or puts every function under one label.
 * orderGroups then sorts the group names by the order the repository has stored.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class CategoryResolver {

    /**
     * Fetches this one function's override on each call; groupByName instead loads all overrides
     * in a single call.
     */
    static String displayName(FunctionCatalog.Binding function, DeviceRepository repo) {
        return resolveName(function, repo.getMenuCategory(function.id));
    }

    /**
     * The override must be non-null, since isEmpty() is called on it straight away; an empty
     * string means no override.
     */
    private static String resolveName(FunctionCatalog.Binding function, String override) {
        if (!override.isEmpty()) return override;
        // 自定义标签优先于 category 字段。
        if (function.capabilityCategory != null && !function.capabilityCategory.trim().isEmpty()) {
            return function.capabilityCategory.trim();
        }
        String category = function.menuCategory == null ? "" : function.menuCategory.trim();
        if ("Sys".equalsIgnoreCase(category)) return "系统";
        if (ActionDialogs.isUsableCategory(category)) return category;
        return ActionDialogs.guessCategory(function.title, function.action, "");
    }

    static LinkedHashMap<String, List<FunctionCatalog.Binding>> groupByName(
            List<FunctionCatalog.Binding> functions, DeviceRepository repo) {
        // LinkedHashMap keeps groups in first-seen order, so functions A(X), B(Y), C(X) give
        // X:[A,C], Y:[B].
        LinkedHashMap<String, List<FunctionCatalog.Binding>> grouped = new LinkedHashMap<>();
        JSONObject overrides = repo.getMenuCategories();
        for (FunctionCatalog.Binding function : functions) {
            // optString falls back to "" for functions with no stored override, which resolveName
            // treats as "no override".
            String category = resolveName(function, overrides.optString(function.id, ""));
            List<FunctionCatalog.Binding> list = grouped.get(category);
            if (list == null) {
                list = new ArrayList<>();
                grouped.put(category, list);
            }
            list.add(function);
        }
        return grouped;
    }

    // 按分组开关决定是否拆分为分类。
    static LinkedHashMap<String, List<FunctionCatalog.Binding>> groupItems(
            List<FunctionCatalog.Binding> functions, DeviceRepository repo, boolean grouped) {
        if (grouped) return groupByName(functions, repo);
        LinkedHashMap<String, List<FunctionCatalog.Binding>> all = new LinkedHashMap<>();
        // An empty input gives an empty map rather than one empty group.
        if (!functions.isEmpty()) {
            all.put("全部功能", new ArrayList<>(functions));
        }
        return all;
    }

    // 按 repo 给出的顺序排列分组；其余分类追加到末尾。
    static List<String> orderGroups(LinkedHashMap<String, List<FunctionCatalog.Binding>> groups,
                                    DeviceRepository repo, String scope) {
        Set<String> remaining = new LinkedHashSet<>();
        if (groups != null) remaining.addAll(groups.keySet());
        List<String> order = new ArrayList<>();
        if (repo != null) {
            // remove() is true only for names still pending, so stored names with no group and
            // repeated names are skipped; with groups {A,B,C} and stored order [C,X,A], the result
            // is [C,A,B].
            for (String name : repo.loadCategoryOrder(scope)) if (remaining.remove(name)) order.add(name);
        }
        order.addAll(remaining);
        return order;
    }

}
