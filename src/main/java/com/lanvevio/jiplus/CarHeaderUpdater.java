/*
 * Keeps the stored function list and menu library JSON in step with menu categories from a cached
 * cloud catalog. Each writer reads both stored strings, parses them with duplicate-id checks,
 * edits the parsed arrays, and then passes the original strings and the new arrays to
 * catalog.saveAll. saveAll can refuse the write, and a refusal becomes an IllegalStateException. A
 * menu library item links to list entries through its members object, which maps a recipe key to a
 * list entry id. Incoming catalog categories are matched to menu items by sourceId and vehicleId,
 * and the current CarModels vehicle id gates every write.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and keeps no state of its own, so all state lives in the
 * FunctionCatalog storage and in CarModels.
 */
final class CarHeaderUpdater {

    /**
     * Adds or updates one catalog category. Each recipe key becomes a list entry, either created
     * or updated in place. The menu library item records the key-to-id members, and both arrays
     * are then saved together. In copyMode it always creates new entries and a new item under a
     * unique copy name. allowPartial is passed straight through to saveAll. It throws before any
     * write if the session vehicle differs from the entry's vehicle or the session is marked
     * changed.
     */
    static void saveMenuEntry(FunctionCatalog catalog, CarControl carControl, JSONObject menuEntry,
                              boolean copyMode, boolean allowPartial)
            throws Exception {
        String currentVehicleId = CarModels.getCurrent().id;
        if ((!currentVehicleId.equals(menuEntry.getString("vehicleId")) || CarModels.getCurrent().catalogDisabled))
            throw new IllegalStateException("车型已改变，请重新打开");
        String listJson = catalog.rawList();
        String menuLibraryJson = catalog.menuLibrary();
        // Parsing throws on an empty or repeated id, so a damaged store aborts the save instead of
        // being overwritten.
        JSONArray originalEntries = parseUniqueArray(listJson);
        JSONArray existingMenu = parseUniqueArray(menuLibraryJson);
        // A copy never attaches to the existing item, so it gets a fresh item id and fresh entry
        // ids below.
        JSONObject existingMenuEntry = copyMode ? null : findMatchingEntry(existingMenu, menuEntry);
        boolean excerpt = menuEntry.optBoolean("partial");
        String headerName = menuEntry.getString("name");
        // A partial update of an existing item keeps the name saved locally, so a local rename
        // survives it.
        if (excerpt && null != existingMenuEntry) {
            headerName = existingMenuEntry.getString("name");
        }
        // Copy naming starts from the name plus the copy suffix and then tries suffixes 2, 3 and
        // so on. For example, if both the base name and "base 2" are used, the loop settles on
        // "base 3". Used names come from list entries and from every menu item, deleted ones
        // included.
        if ((copyMode)) {
            String baseHeaderName = headerName + " · 副本";
            Set<String> usedHeaderNames = new HashSet<>();
            for (FunctionCatalog.Binding usedEntry : catalog.allBindings()) {
                usedHeaderNames.add(usedEntry.title);
            }
            for (int usedIndex = 0; usedIndex < existingMenu.length(); usedIndex++) {
                usedHeaderNames.add(existingMenu.getJSONObject(usedIndex).optString("name"));
            }

            headerName = baseHeaderName;
            int duplicateIndex = 2;
            while (true) {
                if (!(usedHeaderNames.contains(headerName)))
                    break;
                headerName = baseHeaderName + " " + duplicateIndex++;
            }
        }
        // When updating, the stored JSONObject itself is reused, so every put below lands directly
        // inside existingMenu.
        JSONObject headerItem = (null == existingMenuEntry)
                ? new JSONObject().put("id", UUID.randomUUID().toString())
                : existingMenuEntry;
        // Members from earlier saves are kept, so keys missing from the incoming list stay mapped
        // to their old entries.
        JSONObject existingMembers = headerItem.optJSONObject("members");
        if ((null == existingMembers))
            existingMembers = new JSONObject();
        Map<String, CarControl.ControlItem> actionsByKey = buildRecipeMap(carControl);
        JSONArray incomingKeys = menuEntry.getJSONArray("recipeKeys");
        for (int keyIndex = 0; keyIndex < incomingKeys.length(); keyIndex++) {
            String recipeKey = incomingKeys.getString(keyIndex);
            CarControl.ControlItem recipe = actionsByKey.get(recipeKey);
            // Any unknown key aborts the whole save before anything is written.
            if ((null == recipe))
                throw new IllegalStateException("「" + recipeKey + "」当前不可用，请重新同步目录");
            // A null match means a new random id and an appended row; a match means the matching
            // row is updated in place.
            FunctionCatalog.Binding existingListEntry = (copyMode)
                    ? null
                    : findExistingRecipe(catalog, existingMenuEntry, recipeKey, currentVehicleId);
            String targetControlId = ((null == existingListEntry))
                    ? UUID.randomUUID().toString()
                    : existingListEntry.id;
            FunctionCatalog.Binding sourceControl =
                    CarControl.toControl(recipe, targetControlId, false, headerName);
            sourceControl.vehicleProfileId = currentVehicleId;
            // When propertyId is 0, the read source is cleared and read-back is disabled on the
            // new control.
            if ((recipe.propertyId == 0)) {
                sourceControl.readPropertySource = "";
                sourceControl.readPropertyId = 0;
            }
            // Serialising through toJsonList gives the same field layout as the rows already in
            // the stored list.
            JSONObject sourceJson = FunctionCatalog.toJsonArray(
                    Collections.singletonList(sourceControl)).getJSONObject(0);
            if ((null == existingListEntry)) {
                originalEntries.put(sourceJson);
            } else {
                // The scan does not stop at the first match, but ids are unique after
                // parseUniqueArray, so at most one row changes.
                for (int replaceIndex = 0; replaceIndex < originalEntries.length(); replaceIndex++) {
                    JSONObject localEntry = originalEntries.getJSONObject(replaceIndex);
                    if ((existingListEntry.id.equals(localEntry.getString("id")))) {
                        // these fields keep their local values, everything else comes from the catalog
                        Set<String> keepFields = new HashSet<>(Arrays.asList(
                                "id", "showInSelector", "displayStyle", "controlWidth",
                                "controlHeight", "controlTextSize", "controlTrackHeight",
                                "controlX", "controlY", "controlAlpha",
                                "icon", "readPropertyId", "readAreaId",
                                "readPropertySource", "readMapping"));
                        Iterator<String> fields = sourceJson.keys();
                        while ((fields.hasNext())) {
                            String fieldName = fields.next();
                            if ((!keepFields.contains(fieldName)))
                                localEntry.put(fieldName, sourceJson.get(fieldName));
                        }
                    }
                }
            }
            // Records the entry id, new or reused, under the key; this mapping is what later links
            // the category to its entries.
            existingMembers.put(recipeKey, sourceControl.id);
        }
        // Non-partial saves write the category name into every member entry, including members
        // from earlier saves. Partial saves skip this, so those entries keep their current
        // menuCategory.
        Iterator<String> memberKeys = existingMembers.keys();
        while ((memberKeys.hasNext())) {
            String memberId = existingMembers.optString(memberKeys.next());
            if ((excerpt))
                continue;
            for (int entryIndex = 0; entryIndex < originalEntries.length(); entryIndex++) {
                if ((memberId.equals(originalEntries.getJSONObject(entryIndex).optString("id"))))
                    originalEntries.getJSONObject(entryIndex).put("menuCategory", headerName);
            }
        }
        // revision stays at the saved value for a partial update of an existing item; otherwise it
        // takes the incoming revision. The copy flag keeps copies out of findMatchingEntry and
        // collectEnabledKeys.
        headerItem.put("sourceId", menuEntry.getString("id"))
                .put("vehicleId", currentVehicleId)
                .put("name", headerName)
                .put("revision", (excerpt && null != existingMenuEntry)
                        ? existingMenuEntry.optLong("revision")
                        : menuEntry.getLong("revision"))
                .put("copy", copyMode)
                .put("members", existingMembers)
                .put("defaultEnabled", menuEntry.optBoolean("defaultEnabled"));
        // An existing item was edited in place and is already in the array, so only a new item is
        // appended.
        if ((null == existingMenuEntry))
            existingMenu.put(headerItem);
        // saveAll receives the strings read at the start together with the new arrays. A false
        // result means the arrays were not stored, and the caller is told to reopen.
        if ((!catalog.commitPair(listJson, menuLibraryJson, originalEntries, existingMenu, allowPartial)))
            throw new IllegalStateException("保存失败或功能已改变，请重新打开");
    }

    /**
     * Returns the cached catalog's validated categories for the current vehicle. It returns an
     * empty array when nothing is cached or the cache has no menuSchema field. Errors from
     * parseMenuSchema propagate to the caller.
     */
    static JSONArray loadMenu(Context context) throws Exception {
        String currentVehicleId = CarModels.getCurrent().id;
        JSONObject cached = CloudCatalog.loadCachedCatalog(context, currentVehicleId);
        return (null == cached || !cached.has("menuSchema"))
                ? emptyMenu(currentVehicleId)
                : parseMenuSchema(cached, currentVehicleId);
    }

    /**
     * Seeds the default menu only when four conditions hold: bootstrap is allowed, the vehicle
     * profile is confirmed, the catalog is not fresh, and a cached catalog exists for the current
     * vehicle. Any failure is logged and the stored data is left as it was.
     */
    static void prepareMenuLibrary(Context context, DeviceRepository deviceRepository,
                                   FunctionCatalog catalog, CarControl carControl) {
        if ((deviceRepository.isMenuBootstrapAllowed() && deviceRepository.isVehicleProfileConfirmed()))
            if ((catalog.isMenuPrepared())) {
            } else if ((null == CloudCatalog.loadCachedCatalog(context, CarModels.getCurrent().id))) {
            } else {
                try {
                    // Both repository flags are true on this path, so the flag check inside
                    // initDefaultMenu passes.
                    initDefaultMenu(catalog, carControl, loadMenu(context),
                            deviceRepository.isMenuBootstrapAllowed(),
                            deviceRepository.isVehicleProfileConfirmed());
                } catch (Exception menuError) {
                    Log.w("MenuLibrary", "首次功能准备失败，保留原始配置", menuError);
                }
            }
    }

    /**
     * Every element must be an object with a non-empty id that appears only once. For example, ids
     * a, b, a throw on the third element. The parsed array is returned unmodified.
     */
    private static JSONArray parseUniqueArray(String serializedArray) throws Exception {
        JSONArray entries = new JSONArray(serializedArray);
        Set<String> ids = new HashSet<>();
        for (int entryIndex = 0; entryIndex < entries.length(); entryIndex++) {
            String entryId = entries.getJSONObject(entryIndex).getString("id");
            if ((entryId.isEmpty() || !ids.add(entryId)))
                throw new IllegalStateException("本地数据异常，已保留原始数据");
        }
        return entries;
    }

    private static JSONObject buildMenuEntry(String id, String name, String... recipeKeys)
            throws JSONException {
        return new JSONObject().put("id", id).put("name", name)
                .put("vehicleId", "lynk-08").put("revision", 1)
                .put("defaultEnabled", true).put("recipeKeys", new JSONArray(Arrays.asList(recipeKeys)));
    }

    /**
     * Always returns a new, empty array.
     */
    static JSONArray emptyMenu(String vehicleId) throws JSONException {
        return new JSONArray();
    }

    /**
     * Gathers list entry ids from menu items that are default-enabled, not deleted, not copies,
     * and belong to the current vehicle. Ids come in item order with no repeats, and ids whose
     * entry is missing or hidden are dropped. Any parse or lookup error stops collection and
     * returns what was gathered so far.
     */
    static List<String> collectEnabledKeys(FunctionCatalog catalog) {
        List<String> enabledKeys = new ArrayList<>();
        try {
            JSONArray menuEntries = parseUniqueArray(catalog.menuLibrary());
            for (int menuIndex = 0; menuIndex < menuEntries.length(); menuIndex++) {
                JSONObject menuEntry = menuEntries.getJSONObject(menuIndex);
                if ((menuEntry.optBoolean("deleted") || !menuEntry.optBoolean("defaultEnabled")
                        || menuEntry.optBoolean("copy")
                        || !CarModels.getCurrent().id.equals(menuEntry.optString("vehicleId"))))
                    continue;
                JSONObject members = menuEntry.getJSONObject("members");
                Iterator<String> recipeKeys = members.keys();
                while ((recipeKeys.hasNext())) {
                    // members maps recipe keys to entry ids, so this value is an entry id, and
                    // findEntry resolves it as one.
                    String recipeKey = members.getString(recipeKeys.next());
                    FunctionCatalog.Binding entry = catalog.findBinding(recipeKey);
                    if ((null != entry && !entry.catalogWithdrawn && !enabledKeys.contains(recipeKey)))
                        enabledKeys.add(recipeKey);
                }
            }
        } catch (Exception ignored) { }
        return enabledKeys;
    }

    /**
     * Removes a category by its display name. Entries shown under it are either dropped from the
     * list (removeFromCar) or moved to the fallback category. Matching menu items for the current
     * vehicle are marked deleted rather than removed, so later syncs skip them through isDeleted.
     */
    static void removeFromCategory(FunctionCatalog catalog, DeviceRepository deviceRepository,
                                   String categoryName, boolean removeFromCar) throws Exception {
        String listJson = catalog.rawList();
        String menuLibraryJson = catalog.menuLibrary();
        JSONArray entries = parseUniqueArray(listJson);
        JSONArray menuEntries = parseUniqueArray(menuLibraryJson);
        JSONArray nextEntries = new JSONArray();
        JSONArray remainingMenus = new JSONArray();
        Set<String> affectedIds = new HashSet<>();
        // Affected entries are chosen by their resolved display name, not by the stored
        // menuCategory, so the match agrees with what the user sees.
        for (FunctionCatalog.Binding localEntry : catalog.allBindings()) {
            if ((categoryName.equals(CategoryResolver.displayName(localEntry, deviceRepository)))) {
                affectedIds.add(localEntry.id);
            }
        }
        for (int entryIndex = 0; entryIndex < entries.length(); entryIndex++) {
            JSONObject localEntry = entries.getJSONObject(entryIndex);
            if ((affectedIds.contains(localEntry.getString("id")))) {
                // When removing from the car, the entry is not copied into nextEntries, so it
                // disappears from the saved list.
                if ((removeFromCar)) {
                    if ((!localEntry.optString("catalogKey").isEmpty()))
                        remainingMenus.put(FunctionCatalog.tombstone(localEntry));
                    continue;
                }
                localEntry.put("menuCategory", "其他");
            }
            nextEntries.put(localEntry);
        }
        for (int menuIndex = 0; menuIndex < menuEntries.length(); menuIndex++) {
            JSONObject menuEntry = menuEntries.getJSONObject(menuIndex);
            if ((categoryName.equals(menuEntry.optString("name")) && CarModels.getCurrent().id.equals(menuEntry.optString("vehicleId"))))
                menuEntry.put("deleted", true);
            remainingMenus.put(menuEntry);
        }
        // saveAll runs before the repository updates, so a failed save leaves the repository's
        // per-entry categories unchanged.
        if ((!catalog.commitPair(listJson, menuLibraryJson, nextEntries, remainingMenus, true)))
            throw new IllegalStateException("保存失败，请重试");
        // Each affected entry's repository category is cleared when the entry was removed, or set
        // to the fallback name when it was moved.
        for (String entryId : affectedIds)
            deviceRepository.setMenuCategory(entryId, removeFromCar ? "" : "其他");
    }

    /**
     * Returns true when a deleted menu item has the given sourceId and either no vehicleId or the
     * given one. An item without a vehicleId therefore counts for every vehicle.
     */
    private static boolean isDeleted(JSONArray menuEntries, String vehicleId, String entryId) {
        for (int menuIndex = 0; menuIndex < menuEntries.length(); menuIndex++) {
            JSONObject menuEntry = menuEntries.optJSONObject(menuIndex);
            if ((null != menuEntry && menuEntry.optBoolean("deleted") && entryId.equals(menuEntry.optString("sourceId"))
                    && (menuEntry.optString("vehicleId").isEmpty() || vehicleId.equals(menuEntry.optString("vehicleId")))))
                return true;
        }
        return false;
    }

    /**
     * Finds the list entry that a recipe key should update. It first tries the entry linked
     * through the menu item's members, then any entry whose catalogKey equals the key. Either
     * match must have an empty vehicleId or the given one, and the method returns null when
     * neither matches.
     */
    static FunctionCatalog.Binding findExistingRecipe(FunctionCatalog catalog, JSONObject menuEntry,
                                              String recipeKey, String vehicleId) {
        if ((null != menuEntry)) {
            JSONObject memberMap = menuEntry.optJSONObject("members");
            FunctionCatalog.Binding linkedEntry = ((null == memberMap))
                    ? null
                    : catalog.findBinding(memberMap.optString(recipeKey));
            if ((null != linkedEntry && (linkedEntry.vehicleProfileId.isEmpty() || vehicleId.equals(linkedEntry.vehicleProfileId))))
                return linkedEntry;
        }
        for (FunctionCatalog.Binding localEntry : catalog.allBindings()) {
            if ((recipeKey.equals(localEntry.catalogKey)
                    && (localEntry.vehicleProfileId.isEmpty() || vehicleId.equals(localEntry.vehicleProfileId))))
                return localEntry;
        }
        return null;
    }

    /**
     * Indexes recipes by key, adding plain items first and then the info of list entries, which
     * replaces any item with the same key. LinkedHashMap keeps the first insertion order of each
     * key.
     */
    static Map<String, CarControl.ControlItem> buildRecipeMap(CarControl carControl) {
        Map<String, CarControl.ControlItem> recipeMap = new LinkedHashMap<>();
        for (CarControl.ControlItem recipe : carControl.getItems())
            recipeMap.put(recipe.key, recipe);
        for (CatalogUtil.ListEntry entry : CatalogUtil.listEntries(carControl))
            recipeMap.put(entry.info.key, entry.info);
        return recipeMap;
    }

    /**
     * On first load, writes the default-enabled categories into an empty store. It does nothing if
     * either flag is false or the catalog is fresh.
     */
    static void initDefaultMenu(FunctionCatalog catalog, CarControl carControl, JSONArray defaultMenu,
                          boolean firstLoad, boolean partial) throws Exception {
        if ((!firstLoad || !partial || (catalog.isMenuPrepared())))
            return;

        String listJson = catalog.rawList();
        String menuLibraryJson = catalog.menuLibrary();
        JSONArray localEntries = parseUniqueArray(listJson);
        JSONArray menuEntries = parseUniqueArray(menuLibraryJson);
        // A store that already has data is written back unchanged, and the defaults are not
        // applied.
        if ((localEntries.length() > 0 || menuEntries.length() > 0)) {
            catalog.commitPair(listJson, menuLibraryJson, localEntries, menuEntries, true);
            return;
        }
        // build the default menu in a scratch catalog, then save it in one step
        InMemoryPreferences temporaryPreferences = new InMemoryPreferences();
        FunctionCatalog temporaryCatalog = new FunctionCatalog(temporaryPreferences);
        // Each default entry goes through saveMenuEntry with allowPartial set to true. An error
        // stops the loop before anything reaches the real catalog.
        for (int defaultIndex = 0; defaultIndex < defaultMenu.length(); defaultIndex++) {
            if ((defaultMenu.getJSONObject(defaultIndex).optBoolean("defaultEnabled")))
                saveMenuEntry(temporaryCatalog, carControl,
                        defaultMenu.getJSONObject(defaultIndex), false, true);
        }
        // The real catalog is saved once, using the strings read above and the scratch catalog's
        // parsed arrays.
        if ((!catalog.commitPair(listJson, menuLibraryJson, parseUniqueArray(temporaryCatalog.rawList()),
                parseUniqueArray(temporaryCatalog.menuLibrary()), true)))
            throw new IllegalStateException("首次准备保存失败");
    }

    /**
     * Builds preview text for at most three recipe keys, marking each as new, existing or
     * unavailable. Existing entries also get the local and catalog titles, plus flags for a
     * changed control target, changed parameters or a new catalog revision. For example, with 5
     * keys, three lines are written and a fourth line reports 2 more.
     */
    static String describeChanges(FunctionCatalog catalog, CarControl carControl,
                                  JSONObject menuEntry) throws Exception {
        StringBuilder changeLog = new StringBuilder();
        Map<String, CarControl.ControlItem> actionsByKey = buildRecipeMap(carControl);
        JSONArray menuEntries = parseUniqueArray(catalog.menuLibrary());
        JSONObject matchingEntry = findMatchingEntry(menuEntries, menuEntry);
        JSONArray incomingKeys = menuEntry.getJSONArray("recipeKeys");
        for (int keyIndex = 0; keyIndex < incomingKeys.length(); keyIndex++) {
            if ((keyIndex == 3)) {
                changeLog.append("另有 ").append(incomingKeys.length() - 3).append(" 项，可在「逐项选择功能」中查看。\n");
                break;
            }
            String recipeKey = incomingKeys.getString(keyIndex);
            CarControl.ControlItem recipe = actionsByKey.get(recipeKey);
            // Unavailable keys get a line instead of throwing as they do in saveMenuEntry, so the
            // preview always completes.
            if ((null == recipe))
                changeLog.append("暂不可添加：").append(recipeKey);
            else {
                // Matching here uses the incoming entry's vehicleId, not the session's.
                FunctionCatalog.Binding existingEntry = findExistingRecipe(
                        catalog, matchingEntry, recipeKey, menuEntry.getString("vehicleId"));
                changeLog.append(((null == existingEntry)) ? "新增：" : "已有：").append(recipe.name);
                if ((null != existingEntry)) {
                    changeLog.append("\n  本地「").append(existingEntry.title)
                            .append("」 / 目录「").append(recipe.name).append("」");
                    if ((existingEntry.propertyId != recipe.propertyId || existingEntry.areaId != recipe.areaId
                            || !existingEntry.source.equals(recipe.source)))
                        changeLog.append(" · 控制目标变化");
                    if ((!existingEntry.functionRule.equals(recipe.functionRule) || !existingEntry.mapping.equals(recipe.mapping)
                            || !existingEntry.minValue.equals(recipe.minValue) || !existingEntry.maxValue.equals(recipe.maxValue)
                            || !existingEntry.step.equals(recipe.step) || !existingEntry.controlMode.equals(recipe.controlMode)
                            || !existingEntry.writeValue.equals(recipe.writeValue)))
                        changeLog.append(" · 控制参数变化");
                    if ((existingEntry.catalogRevision != recipe.catalogRevision))
                        changeLog.append(" · 配方新版本");
                }
            }
            changeLog.append('\n');
        }
        return changeLog.toString();
    }

    /**
     * Returns the first menu item that is not deleted, not a copy, and whose vehicleId and
     * sourceId equal the incoming category's vehicleId and id. Returns null if there is none.
     */
    static JSONObject findMatchingEntry(JSONArray menuEntries, JSONObject incomingHeader) {
        for (int menuIndex = 0; menuIndex < menuEntries.length(); menuIndex++) {
            JSONObject menuEntry = menuEntries.optJSONObject(menuIndex);
            if ((null != menuEntry && !menuEntry.optBoolean("deleted")
                    && !menuEntry.optBoolean("copy")
                    && menuEntry.optString("vehicleId").equals(incomingHeader.optString("vehicleId"))
                    && menuEntry.optString("sourceId").equals(incomingHeader.optString("id"))))
                return menuEntry;
        }
        return null;
    }

    /**
     * Decides whether an existing entry already implements the recipe. It compares target, data
     * type, builtin action when propertyId is 0, control mode, write value, rule, range and step.
     * It then compares parameter keys and parsed mapping values.
     */
    static boolean isSameRecipe(FunctionCatalog.Binding localEntry, CarControl.ControlItem recipe) {
        if (!FunctionFilter.isSelectedForCar(localEntry)) return false;
        if ((PropertyStateHelper.hasPropertyId(localEntry)))
            return false;
        if ((localEntry.propertyId != recipe.propertyId
                || localEntry.areaId != recipe.areaId || !localEntry.source.equals(recipe.source))
                || !localEntry.capabilityDataType.equals(recipe.dataType))
            return false;
        if ((recipe.propertyId == 0 && !localEntry.action.equals(recipe.builtinAction)))
            return false;
        if ((!FunctionCatalog.controlType(localEntry).equals(recipe.controlMode)
                || !localEntry.writeValue.equals(recipe.writeValue)
                || !localEntry.functionRule.equals(recipe.functionRule)
                || !localEntry.minValue.equals(recipe.minValue)
                || !localEntry.maxValue.equals(recipe.maxValue)
                || !localEntry.step.equals(recipe.step)))
            return false;
        // Building a control from the recipe lets both sides' parameterKey come from the same
        // conversion.
        FunctionCatalog.Binding actionTemplate = CarControl.toControl(recipe, "compare", false, "");
        return FunctionCatalog.parameterKey(localEntry).equals(
                FunctionCatalog.parameterKey(actionTemplate))
                && Arrays.equals(KeyValueList.parse(localEntry.mapping).values,
                KeyValueList.parse(recipe.mapping).values);
    }

    /**
     * Merges all incoming catalog categories into a scratch copy of the stored list and into the
     * parsed menu library, then saves once if anything changed. Deleted categories and
     * individually deleted functions are skipped. For each remaining key it tries the linked
     * entry, then a match found by the car control, then an isSameRecipe match, and creates an
     * entry only if all fail. It always returns an empty array.
     */
    static JSONArray syncMenu(FunctionCatalog catalog, CarControl carControl,
                                            JSONArray incomingHeaders) throws Exception {
        String currentVehicleId = CarModels.getCurrent().id;
        String originalList = catalog.rawList();
        String originalMenu = catalog.menuLibrary();
        // Only validates the stored list; the parsed result is not kept.
        parseUniqueArray(originalList);
        JSONArray menuEntries = parseUniqueArray(originalMenu);
        // Working on a copy means a throw anywhere in the loop leaves the stored data untouched.
        InMemoryPreferences temporaryPreferences = new InMemoryPreferences();
        temporaryPreferences.edit().putString("list", originalList)
                .putString("menu_library", originalMenu).commit();
        FunctionCatalog temporaryCatalog = new FunctionCatalog(temporaryPreferences);
        Map<String, CarControl.ControlItem> actionsByKey = buildRecipeMap(carControl);
        for (int incomingIndex = 0; incomingIndex < incomingHeaders.length(); incomingIndex++) {
            JSONObject incomingHeader = incomingHeaders.getJSONObject(incomingIndex);
            if ((!currentVehicleId.equals(incomingHeader.getString("vehicleId"))))
                throw new IllegalStateException("车型已改变");
            if ((isDeleted(menuEntries, currentVehicleId, incomingHeader.getString("id"))))
                continue;
            JSONObject existingMenuEntry = findMatchingEntry(menuEntries, incomingHeader);
            // Members are copied, so the item in menuEntries changes only when membersChanged is
            // set.
            JSONObject targetMembers = (null == existingMenuEntry)
                    ? new JSONObject()
                    : new JSONObject(existingMenuEntry.getJSONObject("members").toString());
            JSONArray incomingKeys = incomingHeader.getJSONArray("recipeKeys");
            boolean membersChanged = false;
            for (int keyIndex = 0; keyIndex < incomingKeys.length(); keyIndex++) {
                String recipeKey = incomingKeys.getString(keyIndex);
                // single functions the user removed are marked with this prefix
                if ((isDeleted(menuEntries, currentVehicleId, "@function:" + recipeKey)))
                    continue;
                CarControl.ControlItem recipe = actionsByKey.get(recipeKey);
                if ((null == recipe))
                    throw new IllegalStateException("目录已变化，请重新读取");
                FunctionCatalog.Binding localEntry;
                localEntry= findExistingRecipe(
                        temporaryCatalog, existingMenuEntry, recipeKey, currentVehicleId);
                if (null == localEntry)
                    localEntry= carControl.findMatchingControl(temporaryCatalog, recipe);
                if (null == localEntry) {
                    for (FunctionCatalog.Binding candidate : temporaryCatalog.allBindings()) {
                        if (isSameRecipe(candidate, recipe)) {
                            localEntry = candidate;
                            break;
                        }
                    }
                }
                // New entries are added to the scratch catalog so that later keys and categories
                // can find and reuse them.
                if ((null == localEntry)) {
                    localEntry = CarControl.toControl(recipe, UUID.randomUUID().toString(),
                            false, incomingHeader.getString("name"));
                    localEntry.vehicleProfileId = currentVehicleId;
                    if ((!temporaryCatalog.appendBinding(localEntry)))
                        throw new IllegalStateException("新增功能失败，已保留原配置");
                }
                // For example, a key already mapped to the same id leaves membersChanged false,
                // and a category with no new mappings is not touched.
                if (!localEntry.id.equals(targetMembers.optString(recipeKey))) {
                    targetMembers.put(recipeKey, localEntry.id);
                    membersChanged = true;
                }
            }
            if ((!membersChanged))
                continue;
            // A new item gets its members just below, like an existing one.
            if ((null == existingMenuEntry)) {
                existingMenuEntry = new JSONObject()
                        .put("id", UUID.randomUUID().toString())
                        .put("sourceId", incomingHeader.getString("id"))
                        .put("vehicleId", currentVehicleId)
                        .put("name", incomingHeader.getString("name"))
                        .put("copy", false)
                        .put("revision", incomingHeader.getLong("revision"))
                        .put("defaultEnabled", incomingHeader.optBoolean("defaultEnabled"));
                menuEntries.put(existingMenuEntry);
            }
            existingMenuEntry.put("members", targetMembers);
        }
        // The vehicle is checked again after the loop; if it changed, the method throws and
        // nothing is saved.
        if ((!currentVehicleId.equals(CarModels.getCurrent().id)))
            throw new IllegalStateException("车型已改变");
        // saveAll is skipped when both the list string and the serialized menu equal what was
        // read.
        if ((!originalList.equals(temporaryCatalog.rawList())
                || !originalMenu.equals(menuEntries.toString())))
            if ((!catalog.commitPair(originalList, originalMenu,
                    parseUniqueArray(temporaryCatalog.rawList()), menuEntries, true)))
                throw new IllegalStateException("本地内容已改变，请重试");
        return new JSONArray();
    }

    /**
     * Validates a cached catalog. menuSchema must be 1 and the vehicleId must match. There can be
     * at most 200 categories, each with a non-empty id of at most 100 chars, a non-blank name of
     * at most 32 chars, a unique id and name, the matching vehicleId, a revision of at least 1,
     * and at most 200 keys. The categories array itself is returned.
     */
    static JSONArray parseMenuSchema(JSONObject localCatalog, String currentVehicleId) throws Exception {
        if ((localCatalog.optInt("menuSchema") != 1
                || !currentVehicleId.equals(localCatalog.optString("vehicleId"))))
            throw new IllegalArgumentException("菜单目录版本或车型不匹配");
        JSONArray menuEntries = localCatalog.getJSONArray("menuCategories");
        if ((menuEntries.length() > 200))
            throw new IllegalArgumentException("分类过多");
        Set<String> entryIds = new HashSet<>();
        Set<String> entryNames = new HashSet<>();
        Set<String> recipeKeys = new HashSet<>();
        for (int entryIndex = 0; entryIndex < menuEntries.length(); entryIndex++) {
            JSONObject menuEntry = menuEntries.getJSONObject(entryIndex);
            String entryId = menuEntry.getString("id");
            String entryName = menuEntry.getString("name");
            if ((entryId.isEmpty() || entryId.length() > 100 || entryName.trim().isEmpty()
                    || entryName.length() > 32 || !entryIds.add(entryId) || !entryNames.add(entryName)
                    || !currentVehicleId.equals(menuEntry.getString("vehicleId"))
                    || menuEntry.getLong("revision") < 1L))
                throw new IllegalArgumentException("分类标识、名称或车型无效");
            JSONArray memberKeys = menuEntry.getJSONArray("recipeKeys");
            if ((memberKeys.length() > 200))
                throw new IllegalArgumentException("分类功能过多");
            for (int keyIndex = 0; keyIndex < memberKeys.length(); keyIndex++) {
                // recipeKeys spans all categories, so a key listed under two categories throws.
                if ((!recipeKeys.add(memberKeys.getString(keyIndex))))
                    throw new IllegalArgumentException("功能重复归类");
            }
        }
        return menuEntries;
    }
}
