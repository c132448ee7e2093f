/*
 * Builds the catalog of vehicle functions for the current car model from the CarControl items,
 * filters and sorts that list for display, and saves a chosen entry as a FunctionCatalog binding.
 * listEntries produces the ListEntry list, and filterEntriesByCode and sortEntriesBy only return
 * new subsets or orderings of it. openEntryAt calls listEntries again and compares entry
 * fingerprints before it reuses an existing binding from findExistingEntry or creates and appends
 * a new one.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 功能目录的列表、排序和筛选工具。
 */
final class CatalogUtil {

    
    /**
     * Same as openEntryAt with an empty position hint.
     */
    static FunctionCatalog.Binding openEntry(CarControl control, FunctionCatalog functions, ListEntry target, String catalogId) {
        return openEntryAt(control, functions, target, catalogId, "");
    }
    /** 保存所选目录条目对应的功能；已保存过时返回已有功能。positionHint 为放置位置提示。 */
    static FunctionCatalog.Binding openEntryAt(CarControl control, FunctionCatalog functions, ListEntry target, String catalogId, String positionHint) {
        // The caller passes the model id that was current when the entry was shown, so a model
        // switch in between aborts here instead of saving against the wrong model.
        if (!CarModels.getCurrent().id.equals(catalogId)) throw new IllegalStateException("车型已变化，请重新打开功能详情");
        ListEntry current = null;
        for (ListEntry entry : listEntries(control)) {
            if (entry.info.key.equals(target.info.key) && entry.dir.equals(target.dir)) { current = entry; break; }
        }
        if (current == null || !current.key.equals(target.key)) throw new IllegalStateException("目录已变化，请刷新后重新选择功能");
        // If a binding already exists it is returned unchanged, and no new function id is taken.
        FunctionCatalog.Binding exists = findExistingEntry(control, functions, current);
        if (exists != null) return exists;
        FunctionCatalog.Binding row;
        // Property-based entries are handled entirely by resolveControlInternal and its result is
        // used as is. The metadata copying below only runs for action-only entries.
        if (current.info.propertyId != 0) row = control.resolveControlInternal(functions, current.info, false, true, positionHint);
        else {
            // Action-only entries: the mark action gets its own rule, actions known to
            // FunctionCenter get a control item for their command, and anything else becomes a
            // plain binding tagged "CATALOG".
            if ("LINGSHI_MARK".equals(current.info.builtinAction)) row = EvcamMarker.buildMarkRule(functions.newFunctionId());
            else if (FunctionCenter.isKnownAction(current.info.builtinAction)) row = FunctionCenter.createControlItem(functions.newFunctionId(),
                FunctionCenter.findCommandByAction(current.info.builtinAction));
            else row = new FunctionCatalog.Binding(functions.newFunctionId(), current.info.name, current.info.builtinAction, 0, 0, "CATALOG");
            // Catalog metadata is copied onto the new row, and showInSelector is forced to false.
            row.inputModes = current.info.inputModes; row.showInSelector = false; row.catalogKey = current.info.key;
            row.catalogRevision = current.info.catalogRevision; row.contributorNickname = current.info.contributorNickname;
            row.vehicleProfileId = current.info.profileId;
            row.menuCategory = current.info.category;
            row.positionHint = positionHint;
            row.capabilityDescription = current.info.hint;
            row.icon = IconResolver.mapTextToKey(current.info.name);
            row.extra = FunctionCatalog.parseExtra(current.info.extra);
            // Only non-builtin entries get their origin applied.
            if (!current.builtin) CarControl.applyOrigin(row, current.info);
            // A failed append clears row, so the check below throws instead of returning an
            // unsaved binding.
            if (!functions.appendBinding(row)) row = null;
        }
        if (row == null) throw new IllegalStateException("未能保存功能，请检查存储空间或功能库数据后重试");
        return row;
    }

    /**
     * Pairs a catalog item with its dir (the current model id in listEntries, empty for built-in
     * entries) and a built-in flag.
     */
    static final class ListEntry {
        final CarControl.ControlItem info; final String dir; final boolean builtin;
        /** 条目内容指纹，用于判断目录条目是否已变化。 */
        final String key;
        /**
         * A category of "Sys" in any letter case is shown as 系统, and other categories are shown
         * unchanged.
         */
        String getSystemName() { return "Sys".equalsIgnoreCase(info.category) ? "系统" : info.category; }
        /**
         * Needs both the "cloud:" key prefix and the community origin. A cloud key alone is not
         * enough.
         */
        boolean isCommunity() { return info.key.startsWith("cloud:") && "community".equals(info.origin); }
        String getCommunityId() { return isCommunity() ? EngagementCache.extractCloudKey(info.key) : ""; }
        String getSourceLabel() { return builtin ? "内置功能" : CarControl.describeItemOrigin(info); }
        String getStatusText() {
            // Built-in entries get fixed status texts. Others use the verification label, falling
            // back to 待实车验证 when it is empty.
            if (builtin && FunctionCenter.isKnownAction(info.builtinAction))
                return "需盯盯车 1.4.0 或以上 · 待实车验证";
            if (builtin) return "LINGSHI_MARK".equals(info.builtinAction) ? "需安装灵视 · 实际标记待验证" : "通用媒体 · 以车机实际支持为准";
            String label = CarControl.describeItemVerification(info);
            return label.length() > 0 ? label : "待实车验证";
        }
        /**
         * Community entries count as verified whatever their verificationStatus is, so they sort
         * ahead of unverified ones.
         */
        boolean isVerified() { return isCommunity() || "verified".equals(info.verificationStatus) || "vehicle-verified".equals(info.verificationStatus); }
        ListEntry(CarControl.ControlItem info, String dir, boolean builtin) {
            this.info = info; this.dir = dir; this.builtin = builtin;
            // The fingerprint is the toString of 17 fields. Fields left out, such as hint,
            // category and extra, can change without making openEntryAt reject the entry.
            key = Arrays.asList(info.name, info.builtinAction, info.propertyId, info.areaId, info.controlMode, info.adjustmentMode, info.mapping,
                info.inputModes, info.functionRule, info.areaName, info.minValue, info.maxValue, info.step, info.writeValue,
                info.catalogRevision, info.contributorNickname, info.verificationStatus).toString();
        }
    }

    /**
     * Built-in entries use the key "builtin:" plus the action and an empty dir. Only VOLUME gets
     * slider input; every other action gets direct input.
     */
    private static void addBuiltinEntry(List<ListEntry> result, String label, String action, String category, String desc) {
        CarControl.ControlItem item = new CarControl.ControlItem();
        item.key = "builtin:" + action; item.name = label; item.builtinAction = action; item.category = category;
        item.hint = desc; item.removable = false; item.inputModes = "VOLUME".equals(action) ? "slider" : "direct";
        result.add(new ListEntry(item, "", true));
    }

    
    /**
     * Returns an empty list when the model disables the catalog. Items with no key or name are
     * skipped, as are items tied to another profile; an empty profileId means the item applies to
     * every model. Items must have a property id or an action, and they are split by the "cloud:"
     * key prefix.
     */
    static List<ListEntry> listEntries(CarControl control) {
        List<ListEntry> result = new ArrayList<ListEntry>();
        CarModels.CarModel session = CarModels.getCurrent(); if (session.catalogDisabled) return result;
        String current = session.id;
        List<ListEntry> cloud = new ArrayList<ListEntry>(), custom = new ArrayList<ListEntry>();
        for (CarControl.ControlItem item : control.getItems()) {
            if (item.key.length() == 0 || item.name.length() == 0) continue;
            if (item.profileId.length() > 0 && !current.equals(item.profileId)) continue;
            boolean duplicate = false;
            for (ListEntry added : result) if (item.propertyId == 0 && added.info.builtinAction.equals(item.builtinAction)) duplicate = true;
            if (!duplicate && (item.propertyId != 0 || item.builtinAction.length() != 0)) {
                ListEntry entry = new ListEntry(item, current, false);
                (item.key.startsWith("cloud:") ? cloud : custom).add(entry);
            }
        }
        // 本地条目与非社区云端条目重复时不再加入
        for (ListEntry item : custom) {
            // isSameEntry is false when the cloud entry has no property id, so action-only local
            // entries are never dropped here. Surviving local entries are listed after the cloud
            // ones.
            boolean repeat = false; for (ListEntry old : cloud) if (!old.isCommunity() && isSameEntry(old.info, item.info)) repeat = true;
            if (!repeat) cloud.add(item);
        }
        cloud.addAll(result);
         return cloud;
    }

    /** 查找该条目已保存的功能。 */
    static FunctionCatalog.Binding findExistingEntry(CarControl control, FunctionCatalog functions, ListEntry item) {
        // Action entries match a binding with the same action and no property id, when its profile
        // id is equal. A binding with an empty profile id also matches if the entry is built-in or
        // belongs to the default model.
        if (item.info.propertyId != 0) return control.findMatchingControl(functions, item.info);
        for (FunctionCatalog.Binding row : functions.allBindings()) {
            if (item.info.builtinAction.equals(row.action) && row.propertyId == 0 && (row.vehicleProfileId.equals(item.info.profileId)
                || (row.vehicleProfileId.length() == 0 && (item.builtin || CarModels.isDefaultModel(item.info.profileId))))) return row;
        }
        return null;
    }

    /** 搜索与筛选只负责展示，不改变云端列表或本地设置。 */
    static List<ListEntry> filterEntries(List<ListEntry> entries, boolean cloudOnly, String category, String keyword) {
        return filterEntriesByCode(entries, cloudOnly, category, keyword, "");
    }

    /** 在来源、分类和关键词之外，另按车友昵称精确筛选。 */
    static List<ListEntry> filterEntriesByCode(List<ListEntry> entries, boolean cloudOnly, String category, String keyword, String code) {
        List<ListEntry> result = new ArrayList<ListEntry>();
        // Keyword matching is a case-insensitive substring test: both sides are lowercased with
        // the ROOT locale.
        String query = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        String wantedCode = code == null ? "" : code.trim();
        for (ListEntry item : entries) {
            // This is a partition, not an optional filter: true keeps only community entries, and
            // false keeps only the others.
            if (item.isCommunity() != cloudOnly) continue;
            // A null or empty category applies no category filter.
            if (category != null && category.length() > 0 && !category.equals(item.info.category)) continue;
            String itemCode = item.info.contributorNickname == null ? "" : item.info.contributorNickname.trim();
            // The contributor's nickname (the 车友 chip) must match exactly after trimming, and case
            // matters. An empty code applies no filter.
            if (wantedCode.length() > 0 && !wantedCode.equals(itemCode)) continue;
            // The search text includes the display category, so an entry with category "Sys" is
            // found by searching 系统.
            String haystack = (item.info.name + " " + item.getSystemName() + " "
                + item.info.hint + " " + item.getSourceLabel() + " " + itemCode).toLowerCase(Locale.ROOT);
            if (query.length() > 0 && !haystack.contains(query)) continue;
            result.add(item);
        }
        return result;
    }

    private static boolean isEntryValid(CarControl.ControlItem item) { return CarControl.isHazardOrMute(item); }

    /**
     * Compares only the property, area and value-range settings; the name, mapping, write value
     * and catalog metadata are ignored.
     */
    private static boolean isSameEntry(CarControl.ControlItem a, CarControl.ControlItem b) {
        return a.propertyId != 0 && a.propertyId == b.propertyId && a.areaId == b.areaId
            && a.controlMode.equals(b.controlMode) && a.adjustmentMode.equals(b.adjustmentMode)
            && a.inputModes.equals(b.inputModes) && a.functionRule.equals(b.functionRule) && a.areaName.equals(b.areaName)
            && a.minValue.equals(b.minValue) && a.maxValue.equals(b.maxValue) && a.step.equals(b.step);
    }

    // ================= 社区热度排序 =================

    /** 已验证的条目在前；其余默认先按加入次数排序，再按有用数排序。 */
    static List<ListEntry> sortEntries(List<ListEntry> entries, final Map<String, EngagementCache.EngagementState> engagements) {
        // Defaults to ordering by added count first.
        return sortEntriesBy(entries, engagements, true);
    }
    static List<ListEntry> sortEntriesBy(List<ListEntry> entries, final Map<String, EngagementCache.EngagementState> engagements, final boolean byAdded) {
        // Null arguments are treated as empty. The result is a new list and the input list is left
        // in its order.
        List<ListEntry> source = entries == null ? Collections.<ListEntry>emptyList() : entries;
        final Map<String, EngagementCache.EngagementState> lookup = engagements == null
            ? Collections.<String, EngagementCache.EngagementState>emptyMap() : engagements;
        List<ListEntry> result = new ArrayList<ListEntry>(source);
        Collections.sort(result, new Comparator<ListEntry>() {
            @Override public int compare(ListEntry first, ListEntry second) {
                if (first.isVerified() != second.isVerified()) return first.isVerified() ? -1 : 1;
                EngagementCache.EngagementState left = lookup.get(first.getCommunityId());
                EngagementCache.EngagementState right = lookup.get(second.getCommunityId());
                // Subtracting left from right gives descending order. For example, added counts of
                // 5 for first and 2 for second give 2 - 5 = -3, so first sorts ahead. A missing
                // state counts as zero.
                int addedChange = (right == null ? 0 : right.addedCount) - (left == null ? 0 : left.addedCount);
                int usefulChange = (right == null ? 0 : right.usefulCount) - (left == null ? 0 : left.usefulCount);
                int primary = byAdded ? addedChange : usefulChange;
                if (primary != 0) return primary;
                int secondary = byAdded ? usefulChange : addedChange;
                if (secondary != 0) return secondary;
                // Final tie-break is the entry name, ignoring case.
                return first.info.name.compareToIgnoreCase(second.info.name);
            }
        });
        return result;
    }
}
