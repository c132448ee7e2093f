/*
 * Holds the navigation state of a wheel-driven grouped menu with three levels: the category list,
 * the items of one category, and a rotate mode in which wheel steps adjust the current item.
 * refreshFor rebuilds the category map from DeviceRepository when the scene list, selector
 * snapshot, revision, model or grouping flag changes. applyMenuData then installs that map and
 * resets or repairs the selection. dispatchWheel and dispatchInput change mode, category and
 * selectedItem on each click or wheel delta, and their return value tells the caller to forward
 * the delta to rotation (1) or run the current item (2). When grouping is off, showBack is false,
 * the category level is skipped and the first category's items are shown directly.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 分组菜单的浏览状态。
 * 先选择分类，单击进入功能列表，再单击可进入旋转调节。
 * 分组表按顺序保存全部启用的功能。
 */
final class MenuNavigator
{
    /**
     * KIND_NONE tells selectItem to choose only the category when grouping is on; any other kind
     * selects the item itself.
     */
    static final int MODE_CATEGORY = 0, MODE_ITEM = 1, MODE_ROTATE = 2, KIND_NONE = 0, KIND_ONE = 1, KIND_TWO = 2;
    static final String BACK_KEY = "@menu:back";
    /**
     * Category-level keys are this prefix plus the category name, as produced by buildItems and
     * getSelectionKey.
     */
    static final String CATEGORY_KEY_PREFIX = "@menu:category:";

    int mode = MODE_CATEGORY;
    String category = "", selectedItem = "";
    /**
     * continuePrompt is set when a wheel turn outside the menu goes to a rotatable item outside
     * ROTATE mode. While it is set, activeItem returns that item and wheel turns keep going to
     * rotation until a click clears it.
     */
    boolean wrapAround = true, showBack = true, continuePrompt;
    /**
     * Revision and model id of the last applied map, compared by refreshFor and applyMenuData to
     * detect changes.
     */
    long lastVersion = -1;
    String lastKey = "";
    /**
     * Sign of the last wheel delta that actually moved the selection, otherwise 0. It is reset at
     * the start of every dispatchInput.
     */
    int scrollDirection;

    /**
     * Skips null entries. The key must be non-null, which the callers ensure.
     */
    private static boolean containsItem(List<FunctionCatalog.Binding> group, String key)
    {
        if (group == null) return false;
        for (FunctionCatalog.Binding item : group) if (item != null && key.equals(item.id)) return true;
        return false;
    }

    /**
     * Map iteration order is the category order. applyMenuData replaces the whole map with the
     * caller's instance.
     */
    private LinkedHashMap<String, List<FunctionCatalog.Binding>> categories = new LinkedHashMap<>();
    private String lastSceneKey;
    private String[] lastAppIds;
    /**
     * Cache for buildItems, keyed by level and category. Only applyMenuData clears it.
     */
    private List<FunctionCatalog.Binding> cachedItems;
    private String cachedCategory;
    private boolean cachedCategoryFlag;

    /**
     * Returns the first category containing the key, or "" if none does, so a key present in two
     * groups resolves to the earlier one.
     */
    private String categoryOf(String key)
    {
        if (key == null || key.isEmpty()) return "";
        for (Map.Entry<String, List<FunctionCatalog.Binding>> entry : categories.entrySet())
            if (containsItem(entry.getValue(), key)) return entry.getKey();
        return "";
    }

    /**
     * Menu-only binding. The back entry gets the "layers" icon; other labels use the category
     * icon, falling back to the key icon when the category lookup returns "auto".
     */
    private static FunctionCatalog.Binding buildEntry(String key, String label)
    {
        FunctionCatalog.Binding b = new FunctionCatalog.Binding(key, label, "NONE", 0, 0, "MENU");
        b.icon = BACK_KEY.equals(key) ? "layers" : IconResolver.mapTextToCategory(label);
        if ("auto".equals(b.icon)) b.icon = IconResolver.mapTextToKey(label);
        return b;
    }

    /**
     * Used when grouping is off: enters item mode on the first category and selects its first
     * item, or "" if the map or group is empty.
     */
    private void selectFirstCategory()
    {
        mode = MODE_ITEM;
        continuePrompt = false;
        category = categories.isEmpty() ? "" : categories.keySet().iterator().next();
        List<FunctionCatalog.Binding> group = categories.get(category);
        selectedItem = group == null || group.isEmpty() ? "" : group.get(0).id;
    }

    /**
     * 上下选择或旋转调节使用的当前功能。
     */
    FunctionCatalog.Binding currentItem()
    {
        // Null at the category level, and also when selectedItem is BACK_KEY or no longer in the
        // group.
        List<FunctionCatalog.Binding> group = categories.get(category);
        if (mode != MODE_CATEGORY && group != null) for (FunctionCatalog.Binding b : group)
            if (b.id.equals(selectedItem)) return b;
        return null;
    }

    /**
     * 按分组顺序滚动，不会跳到分类之外。
     * 关闭循环时到达首尾后停在边界。
     * 返回 0 已处理，1 交给旋转调节，2 执行当前功能。
     */
    int dispatchInput(boolean clicked, int delta, boolean inMenu, boolean busy)
    {
        scrollDirection = 0;
        // Busy input is swallowed, and scrollDirection has already been cleared.
        if (busy) return 0;
        FunctionCatalog.Binding item = currentItem();
        // Outside the menu, a click only cancels the continue prompt, and turning a rotatable item
        // returns 1.
        if (!inMenu)
        {
            if (clicked) continuePrompt = false;
            else if (delta != 0 && item != null && FunctionCatalog.supportsRotation(item)) { continuePrompt = (mode != MODE_ROTATE); return 1; }
            return 0;
        }
        String target;
        if (clicked)
        {
            // The first click after continued adjustment only dismisses the prompt.
            if (continuePrompt) { continuePrompt = false; return 0; }
            if (mode == MODE_ROTATE) { mode = MODE_ITEM; return 0; }
            if (mode == MODE_CATEGORY)
            {
                List<FunctionCatalog.Binding> group = categories.get(category);
                if (group == null || group.isEmpty()) return 0;
                mode = MODE_ITEM;
                target = group.get(0).id;
            }
            else if (BACK_KEY.equals(selectedItem))
            {
                // The back entry returns to the category level and clears selectedItem through the
                // empty target.
                mode = MODE_CATEGORY; target = "";
            }
            else
            {
                if (item == null) return 0;
                if (FunctionCatalog.supportsRotation(item)) { mode = MODE_ROTATE; return 0; }
                return 2;
            }
        }
        else
        {
            if (delta == 0) return 0;
            if (mode == MODE_ROTATE || continuePrompt)
            {
                // If the item has vanished, the delta falls through to ordinary scrolling.
                if (item != null) return 1;
            }
            List<String> order = new ArrayList<>();
            if (mode == MODE_CATEGORY) order.addAll(categories.keySet());
            else
            {
                List<FunctionCatalog.Binding> group = categories.get(category);
                if (group != null) for (FunctionCatalog.Binding b : group) order.add(b.id);
                if (showBack && group != null) order.add(BACK_KEY);
            }
            if (order.isEmpty()) return 0;
            // A selection not in the order (indexOf gives -1) starts from index 0.
            int current = Math.max(0, order.indexOf(mode == MODE_CATEGORY ? category : selectedItem));
            int next;
            if (wrapAround)
            {
                // The long sum avoids int overflow on huge deltas. With 3 items plus back (size
                // 4), current 0 and delta -1, -1 % 4 is -1, the fix-up gives 3, and the back entry
                // is chosen.
                next = (int) (((long) current + delta) % order.size());
                if (next < 0) next += order.size();
            }
            else
            {
                long raw = (long) current + delta;
                // Without wrapping, the result is clamped: current 0 with delta -1 stays at 0, so
                // scrollDirection stays 0.
                next = raw < 0 ? 0 : (raw >= order.size() ? order.size() - 1 : (int) raw);
            }
            // 记录位移方向。
            if (next != current) scrollDirection = Integer.signum(delta);
            target = order.get(next);
            // At the category level only the category moves; selectedItem is left as it was.
            if (mode == MODE_CATEGORY) { category = target; return 0; }
        }
        selectedItem = target;
        return 0;
    }

    /**
     * 菜单浏览时（不在旋转调节中）把滚轮步进换算后反向再处理。
     */
    int dispatchWheel(boolean clicked, int delta, boolean inMenu, boolean busy,
                             int deadZoneBack, int wheelStepMax)
    {
        // Only while browsing (no active rotation) is the delta scaled by SignUtil.scaleBySign
        // with the dead zone and step cap, then negated. Clicks and rotation deltas pass through
        // unchanged.
        if (!clicked && inMenu && activeItem() == null) delta = -SignUtil.scaleBySign(delta, deadZoneBack, wheelStepMax);
        return dispatchInput(clicked, delta, inMenu, busy);
    }

    /**
     * 当前项支持旋转时进入旋转调节。
     */
    boolean tryEnterRotation()
    {
        FunctionCatalog.Binding item = currentItem();
        if (mode == MODE_ITEM && item != null && FunctionCatalog.supportsRotation(item))
        {
            continuePrompt = false;
            mode = MODE_ROTATE;
            return true;
        }
        return false;
    }

    /**
     * 正在旋转调节的当前功能，否则为 null。
     */
    FunctionCatalog.Binding activeItem()
    {
        return mode != MODE_ROTATE && !continuePrompt ? null : currentItem();
    }

    String hintText()
    {
        if (continuePrompt) return "继续调节 · 单击返回菜单";
        if (mode == MODE_ROTATE) return "旋转调节 · 单击返回";
        return mode == MODE_CATEGORY ? "选择分类 · 单击进入" : category + " · 转动选择，单击进入";
    }

    /**
     * 数据未变时返回 false；否则重建分组菜单，返回状态是否被重置。
     */
    boolean refreshFor(DeviceRepository data, FunctionCatalog database, String currentSceneKey, boolean useGroup)
    {
        // Returns false without rebuilding when nothing tracked has changed. After
        // updateCategories, lastAppIds is null, so the next call always rebuilds.
        String scene = database.rawList();
        String[] ids = data.getSelectorSnapshot(currentSceneKey);
        String modelId = CarModels.getCurrent().id;
        long version = data.getCombinedRevision(currentSceneKey);
        if (lastAppIds != null && scene.equals(lastSceneKey) && Arrays.equals(ids, lastAppIds)
                && lastVersion == version && lastKey.equals(modelId) && showBack == useGroup) return false;
        LinkedHashMap<String, List<FunctionCatalog.Binding>> buttons =
                CategoryResolver.groupItems(data.getEnabledFunctions(currentSceneKey, database.allBindings()), data, useGroup);
        boolean resetState = applyMenuData(buttons, version, modelId, useGroup);
        lastSceneKey = scene;
        lastAppIds = ids;
        return resetState;
    }

    void resetState()
    {
        // Without grouping there is no category level, so a reset lands in item mode.
        mode = !showBack ? MODE_ITEM : MODE_CATEGORY;
        category = "";
        selectedItem = "";
        continuePrompt = false;
    }

    /**
     * 把选中状态移到指定项；分类无效时按该项所在分类查找。
     */
    boolean selectItem(String cat, String key, int kind)
    {
        if (key == null || key.isEmpty()) return false;
        String targetCategory = cat == null ? "" : cat;
        // An unknown category, or one that lacks the key, is replaced by the key's own category,
        // then by the first category. For example, with cat "A" and a key in "B", "B" is used.
        if (!categories.containsKey(targetCategory) || (!BACK_KEY.equals(key) && !containsItem(categories.get(targetCategory), key)))
            targetCategory = categoryOf(key);
        if (targetCategory.isEmpty() && !categories.isEmpty())
            targetCategory = categories.keySet().iterator().next();
        if (!categories.containsKey(targetCategory)) return false;
        category = targetCategory;
        if (kind == KIND_NONE && showBack) { mode = MODE_CATEGORY; selectedItem = ""; }
        else
        {
            selectedItem = key;
            // Returns false with category and selectedItem already changed when the key is missing
            // from that group.
            if (!BACK_KEY.equals(key) && currentItem() == null) return false;
            mode = MODE_ITEM;
        }
        continuePrompt = false;
        return true;
    }

    /**
     * 当前层级显示的条目，结果只读并会缓存。
     */
    List<FunctionCatalog.Binding> buildItems()
    {
        boolean listMode = mode == MODE_CATEGORY;
        // The category-level list depends only on the map, so any category reuses it, while the
        // item level is reused only for the same category.
        if (cachedItems != null && cachedCategoryFlag == listMode
                && (listMode || category.equals(cachedCategory))) return cachedItems;

        List<FunctionCatalog.Binding> out = new ArrayList<>();
        if (mode == MODE_CATEGORY)
        {
            for (String category : categories.keySet()) out.add(buildEntry(CATEGORY_KEY_PREFIX + category, category));
        }
        else if (categories.containsKey(category))
        {
            out.addAll(categories.get(category));
            if (showBack) out.add(buildEntry(BACK_KEY, "返回分类"));
        }
        // A placeholder entry keeps the list non-empty when nothing is available.
        if (out.isEmpty()) out.add(buildEntry("@menu:empty", "暂无菜单功能"));
        cachedCategoryFlag = listMode;
        cachedCategory = category;
        return cachedItems = Collections.unmodifiableList(out);
    }

    String getSelectionKey()
    {
        return mode == MODE_CATEGORY ? CATEGORY_KEY_PREFIX + category : selectedItem;
    }

    boolean updateCategories(LinkedHashMap<String, List<FunctionCatalog.Binding>> buttons, long version, String key)
    {
        return applyMenuData(buttons, version, key, true);
    }

    boolean applyMenuData(LinkedHashMap<String, List<FunctionCatalog.Binding>> buttons, long version, String key, boolean useGroup)
    {
        lastAppIds = null;
        cachedItems = null;
        // A changed revision, model key or grouping flag resets the state and is reported as true.
        boolean first = lastVersion != version || !lastKey.equals(key) || showBack != useGroup;
        showBack = useGroup;
        if (first) resetState();
        categories = buttons;
        lastVersion = version;
        lastKey = key;
        // In item or rotate mode, a vanished category or selected item (the back key excepted)
        // forces a reset, which is also reported.
        if (mode != MODE_CATEGORY && (!categories.containsKey(category) || !BACK_KEY.equals(selectedItem) && currentItem() == null))
        { resetState(); first = true; }
        if (mode == MODE_CATEGORY && !categories.containsKey(category))
            category = categories.isEmpty() ? "" : categories.keySet().iterator().next();
        // With grouping off, the first category is entered after a reset or when the selection is
        // invalid.
        if (!showBack && (first || currentItem() == null)) selectFirstCategory();
        return first;
    }

    void exitRotation()
    {
        if (mode != MODE_ROTATE) return;
        mode = MODE_ITEM;
        continuePrompt = false;
    }

    void resetToCategories()
    {
        mode = MODE_CATEGORY; selectedItem = ""; continuePrompt = false;
        // Keeps the current category if it still exists, otherwise takes the first one.
        if (!categories.containsKey(category)) category = categories.isEmpty() ? "" : categories.keySet().iterator().next();
        if (!showBack) selectFirstCategory();
    }
}
