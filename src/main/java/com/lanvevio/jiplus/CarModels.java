/*
 * Keeps the process-wide car model catalogue and the current selection. Visible models sit in the
 * MODELS array, which registerModels rebuilds by merging existing, hidden and newly supplied
 * models; hidden ones are kept apart in CUSTOM_MODELS. findModel resolves a stored id, matchModel
 * searches visible models by keyword or name, and selectModel combines both. applyCurrent then
 * swaps the selection, bumps a generation counter on a real change and applies the model's
 * drive-mode configuration.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class CarModels {
    public static final String LYNK_08_KEY = "lynk-08";
    public static final String LYNK_07_KEY = "lynk-07";
    public static final String LYNK_07_2026_KEY = "lynk-07-2026";
    public static final String LYNK_08_2026_KEY = "lynk-08-2026";
    public static final String LYNK_Z20_KEY = "lynk-z20";
    public static final String GEELY_GALAXY_L6_2024_KEY = "geely-galaxy-l6-2024";
    public static final String GEELY_GALAXY_L7_KEY = "geely-galaxy-l7";
    public static final String GEELY_GALAXY_E5_2024_KEY = "geely-galaxy-e5-2024";
    public static final String CUSTOM_D464_KEY = "custom-d464b97d750b35e26b45";
    public static final String GEELY_8_KEY = "geely-8";
    public static final String CUSTOM_55AB_KEY = "custom-55abf47c6900914964fd";
    public static final CarModel LYNK_08 = createModel(LYNK_08_KEY, LYNK_08_KEY);
    public static final CarModel LYNK_07 = createModel(LYNK_07_KEY, LYNK_07_KEY);
    public static final CarModel LYNK_07_2026 =
        createModel(LYNK_07_2026_KEY, LYNK_07_2026_KEY);
    public static final CarModel LYNK_08_2026 =
        createModel(LYNK_08_2026_KEY, LYNK_08_2026_KEY);
    public static final CarModel LYNK_Z20 = createModel(LYNK_Z20_KEY, LYNK_Z20_KEY);
    public static final CarModel GEELY_GALAXY_L6 =
        createModel("geely-galaxy-l6-2024", "geely-galaxy-l6-2024");
    public static final CarModel GEELY_GALAXY_L7 =
        createModel("geely-galaxy-l7", "geely-galaxy-l7");
    public static final CarModel GEELY_GALAXY_E5 =
        createModel("geely-galaxy-e5-2024", "geely-galaxy-e5-2024");
    public static final CarModel CUSTOM_D464 =
        createModel("custom-d464b97d750b35e26b45", "custom-d464b97d750b35e26b45");
    public static final CarModel GEELY_8 = createModel("geely-8", "geely-8");
    public static final CarModel CUSTOM_55AB =
        createModel("custom-55abf47c6900914964fd", "custom-55abf47c6900914964fd");
    /**
     * Replaced as a whole by registerModels, so readers here copy the reference to a local once
     * and walk a stable snapshot.
     */
    public static volatile CarModel[] MODELS = new CarModel[0];
    /**
     * A plain map, so it is read and written only inside the class-locked registerModels and
     * findModel.
     */
    private static final Map<String, CarModel> CUSTOM_MODELS =
        new LinkedHashMap<String, CarModel>();
    private static final CarModel UNSELECTED =
        createModel("unselected", "请联网同步车型");
    private static volatile CarModel SELECTED = UNSELECTED;
    private static boolean userChosen;
    /**
     * Grows each time applyCurrent switches to a different id, so callers can compare readings
     * taken before and after some work to notice a changed selection.
     */
    private static volatile long generation;

    private CarModels() {}

    static long getGeneration() {
        return generation;
    }

    public static CarModel getCurrent() {
        return SELECTED == null ? UNSELECTED : SELECTED;
    }

    public static boolean isUserChosen() {
        return userChosen;
    }

    /**
     * A null model becomes the placeholder. Only a change of id bumps the generation and calls
     * ReminderOverlay.dismissCurrent. The instance is stored and its drive-mode configuration
     * applied on every call, so re-applying the same id still refreshes the configuration.
     */
    public static synchronized void applyCurrent(CarModel model, boolean chosen) {
        CarModel next = model == null ? UNSELECTED : model;
        if (!getCurrent().id.equals(next.id)) {
            generation++;
            ReminderOverlay.dismissCurrent();
        }
        SELECTED = next;
        userChosen = chosen;
        DriveModes.applyConfig(SELECTED);
    }

    public static void selectModel(
        String savedId,
        boolean fromConfig,
        String... identifiers
    ) {
        CarModel selected = findModel(savedId);
        // Detection overrides the saved id only outside configuration loading, and only when it
        // finds a match; otherwise the saved choice stands. fromConfig becomes the user-chosen
        // flag.
        if (!fromConfig) {
            CarModel detected = matchModel(identifiers);
            if (detected != null) {
                selected = detected;
            }
        }
        // The reference comparison works because findModel returns the shared placeholder for
        // blank or malformed ids. A well-formed unknown id comes back as a fresh model, and
        // registering it lets later lookups and indexOfModel find it instead of building another.
        if (fromConfig && selected != UNSELECTED) {
            // 将配置中保存的车型登记到车型表。
            registerModels(new CarModel[]{selected});
        }
        applyCurrent(selected, fromConfig);
    }

    /**
     * Returns the first visible model in MODELS order whose non-empty keyword or lowercased name
     * occurs in the joined query, else null. Matching is by substring, so order settles overlaps:
     * for the query "abc-2", a model named abc listed before one named abc-2 wins.
     */
    public static CarModel matchModel(String... identifiers) {
        String query = joinKeywords(identifiers);
        if (query.length() == 0) {
            return null;
        }
        for (CarModel model : MODELS) {
            if (model.hidden) {
                continue;
            }
            if (hasKeyword(query, model)
                || query.contains(model.name.toLowerCase(Locale.US))) {
                return model;
            }
        }
        return null;
    }

    public static int indexOfModel(String modelId) {
        CarModel[] models = MODELS;
        CarModel selected = findModel(modelId);
        for (int index = 0; index < models.length; index++) {
            if (models[index].id.equals(selected.id)) {
                return index;
            }
        }
        // An id with no entry in the snapshot, such as the placeholder or a synthesized model,
        // falls back to position 0 rather than -1.
        return 0;
    }

    /**
     * Skips null and empty entries, joins the rest with single spaces, lowercases with a fixed
     * locale and turns full-width underscores into spaces, so {"Ab", null, "C＿D"} gives "ab c d".
     */
    private static String joinKeywords(String[] identifiers) {
        if (identifiers == null || identifiers.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < identifiers.length; index++) {
            String value = identifiers[index];
            if (value == null || value.length() == 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(identifiers[index]);
        }
        return builder.toString()
            .toLowerCase(Locale.US)
            .replace('＿', ' ');
    }

    private static boolean hasKeyword(String text, CarModel model) {
        for (int index = 0; index < model.keywords.length; index++) {
            String keyword = model.keywords[index].toLowerCase(Locale.US);
            // An empty keyword is skipped because contains("") is true for any text and would
            // match every query.
            if (keyword.length() > 0 && text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The id doubles as brand, and powertrain "unknown" keeps isElectric false. With no keywords,
     * matchModel can find such a model only by its name.
     */
    static CarModel createModel(String id, String name) {
        return new CarModel(
            id,
            name,
            id,
            name + "常用",
            "unknown",
            "",
            0,
            "",
            "驾驶模式请使用本车型已发布配方",
            name,
            new String[0]
        );
    }

    /**
     * Puts current visible models, then hidden ones, then the supplied ones into one
     * insertion-ordered map. A repeated id takes the newer value but keeps its first position, and
     * new ids go last. Example: MODELS [A, B] plus input [B2 with B's id, C hidden] gives MODELS
     * [A, B2] and hidden {C}.
     */
    synchronized static void registerModels(CarModel[] remoteModels) {
        Map<String, CarModel> merged = new LinkedHashMap<String, CarModel>();
        for (CarModel model : MODELS) {
            merged.put(model.id, model);
        }
        merged.putAll(CUSTOM_MODELS);
        for (CarModel model : remoteModels) {
            merged.put(model.id, model);
        }
        // Hidden models are re-collected from the merged map, so a model resupplied with hidden
        // false moves back to the visible list.
        CUSTOM_MODELS.clear();
        ArrayList<CarModel> visible = new ArrayList<CarModel>();
        for (CarModel model : merged.values()) {
            if (model.hidden) {
                CUSTOM_MODELS.put(model.id, model);
            } else {
                visible.add(model);
            }
            // Re-pointing the selection here bypasses applyCurrent, so a same-id update changes
            // neither the generation nor the drive-mode configuration.
            if (SELECTED != null && SELECTED.id.equals(model.id)) {
                SELECTED = model;
            }
        }
        MODELS = visible.toArray(new CarModel[visible.size()]);
    }

    /**
     * Lookup order: visible models by trimmed id, as given or lowercased; then hidden models by
     * lowercased id; then a new, unregistered model for any other id, except "other", that starts
     * with a lowercase letter followed by 1 to 63 lowercase letters, digits or hyphens; else the
     * placeholder. So " Abc-1 " resolves to abc-1, built afresh on each call if unknown.
     */
    synchronized public static CarModel findModel(String id) {
        if (id == null || id.trim().isEmpty()) {
            return UNSELECTED;
        }
        String identifier = id.trim().toLowerCase(Locale.US);
        CarModel[] models = MODELS;
        for (int index = 0; index < models.length; index++) {
            if (models[index].id.equals(identifier)
                || models[index].id.equals(id.trim())) {
                return models[index];
            }
        }
        if (CUSTOM_MODELS.containsKey(identifier)) {
            return CUSTOM_MODELS.get(identifier);
        }
        if (identifier.matches("[a-z][a-z0-9-]{1,63}")
            && !"other".equals(identifier)) {
            return createModel(identifier, identifier);
        }
        return UNSELECTED;
    }

    public static String[] getDisplayNames() {
        CarModel[] models = MODELS;
        String[] names = new String[models.length];
        for (int index = 0; index < models.length; index++) {
            names[index] = models[index].displayName;
        }
        return names;
    }

    /**
     * Returns each visible model's name, not its id, in the same order as getDisplayNames and
     * indexOfModel; createModel sets name and id to the same string.
     */
    public static String[] getIds() {
        CarModel[] models = MODELS;
        String[] ids = new String[models.length];
        for (int index = 0; index < models.length; index++) {
            ids[index] = models[index].name;
        }
        return ids;
    }

    /**
     * Uses the same pattern as findModel but without trimming or lowercasing, and also rejects the
     * placeholder id, so " abc" fails here though findModel accepts it.
     */
    public static boolean isValidId(String id) {
        return id != null
            && id.matches("[a-z][a-z0-9-]{1,63}")
            && !"unselected".equals(id)
            && !"other".equals(id);
    }

    public static boolean isDefaultModel(String id) {
        return id == null
            || id.isEmpty()
            || LYNK_08_KEY.equals(id)
            || LYNK_07_KEY.equals(id)
            || LYNK_Z20_KEY.equals(id);
    }

    public static final class CarModel {
        public final String id;
        public final String name;
        public final String brand;
        public final String series;
        public final String powertrain;
        public final String year;
        public final int version;
        public final String configCode;
        public final int[] configBits;
        public final String[] configNames;
        public final String tips;
        public final String displayName;
        public boolean hidden;
        public long order;
        final String[] keywords;
        /** True for the placeholder and other ids that name no usable model: no catalogue then. */
        public final boolean catalogDisabled;

        public boolean isElectric() {
            return "bev".equals(powertrain);
        }

        CarModel(
            String id,
            String name,
            String brand,
            String series,
            String powertrain,
            String year,
            int version,
            String configCode,
            String defaultTips,
            String displayName,
            String[] keywords
        ) {
            this.id = id;
            this.name = name;
            this.brand = brand;
            this.series = series;
            this.powertrain = powertrain;
            this.year = year;
            this.version = version;
            this.configCode = configCode;
            this.configBits = DriveModes.parseIds(configCode);
            this.configNames = DriveModes.parseNames(configCode);
            this.tips = defaultTips;
            this.displayName = displayName;
            this.keywords = keywords;
            this.catalogDisabled = !isValidId(id);
        }
    }
}
