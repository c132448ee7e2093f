package com.lanvevio.jiplus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds only static helpers and constants, with no mutable state. The text limits used when
 * building a share match the limits the parser enforces, so a share built here passes those checks
 * when read back.
 */
final class ShareChecker {
    /**
     * Both link prefixes are 18 characters long, and stripShareScheme relies on that when it cuts
     * either one off.
     */
    static final String JIPLUS_LINK_PREFIX = "jiplus://share/v1/";
    static final String STARTX_LINK_PREFIX = "startx://share/v1/";
    /**
     * Upper bound, in chars, on the encoded "SX1." text, checked both after building and before
     * decoding.
     */
    static final int MAX_TEXT_LENGTH = 16 * 1024;
    /**
     * Upper bound, in bytes, on the uncompressed envelope JSON, on incoming text after the scheme
     * is removed, and on gunzip output.
     */
    private static final int MAX_BYTES = 32 * 1024;
    static final String SX1_PREFIX = "SX1.";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Index 62 is '-' and 63 is '_'; decodeBase64Char is the exact inverse of this table.
     */
    private static final char[] BASE64_URL = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private ShareChecker() {
    }

    /**
     * Gate used by buildShareText: the binding needs no blocking reasons, a non-empty id, a
     * non-blank title, a status other than "needs-configuration", an action that isSupportedAction
     * accepts, and FunctionFilter's car selection.
     */
    static boolean isShareable(FunctionCatalog.Binding entry) {
        if (entry == null || !SubmissionPanel.blockingReasons(entry).isEmpty() || entry.id == null || entry.id.length() <= 0) {
            return false;
        }
        if (entry.title == null || entry.title.trim().length() <= 0) {
            return false;
        }
        return !"needs-configuration".equals(entry.verificationStatus)
                && isSupportedAction(entry.action)
                && FunctionFilter.isSelectedForCar(entry);
    }

    static String buildShareText(FunctionCatalog.Binding entry, CarModels.CarModel vehicle, String systemVersion) throws Exception {
        if (!isShareable(entry)) {
            throw new IllegalArgumentException("此功能暂不支持好友直传");
        }
        // The vehicle id comes from the binding's own profile. Only when that is empty and the
        // property id is non-zero does the passed vehicle fill it in. A share with an empty id and
        // property id 0 is what ShareInfo.isEmptyShare reports as empty.
        String vehicleId = entry.vehicleProfileId == null ? "" : entry.vehicleProfileId.trim();
        if (vehicleId.length() == 0 && entry.propertyId != 0 && vehicle != null) {
            vehicleId = vehicle.id;
        }
        String vehicleName = "";
        if (vehicleId.length() != 0) {
            // Reuses the passed vehicle when its id matches, and otherwise looks the profile up by
            // id.
            CarModels.CarModel profile = vehicle != null && vehicleId.equals(vehicle.id)
                    ? vehicle
                    : CarModels.findModel(vehicleId);
            vehicleName = profile.name;
        }
        // The binding's own system version takes precedence, and the caller's value is used only
        // when it is empty. Text longer than 128 chars throws rather than being cut.
        String safeSystem = sanitizeText(entry.vehicleSystemVersion, 128);
        if (safeSystem.length() == 0) {
            safeSystem = sanitizeText(systemVersion, 128);
        }
        JSONObject function = new JSONObject();
        // Per-field length limits here match the ones getValidatedString applies on parse (96 for
        // title, 256 for most text, 1024 for formula and description, 4096 for mapping).
        function.put("title", requireNonBlankText(entry.title, 96, "功能名称无效"));
        function.put("action", entry.action);
        // The parser reads propertyId with getValidatedInt(positive=true), which rejects
        // negatives, so negatives are refused here too.
        function.put("propertyId", requireNonNegative(entry.propertyId));
        // Same area-range check validateFunctionObject applies on import, so a share that fails it
        // is never produced.
        if (!FunctionFilter.isValidInt32Range(entry.propertySource, entry.areaId)) {
            throw new IllegalArgumentException("车辆属性区域无效");
        }
        function.put("areaId", entry.areaId);
        function.put("propertySource", sanitizeText(entry.propertySource, 256));
        function.put("nativeName", sanitizeText(entry.nativeName, 256));
        function.put("writeValue", sanitizeText(entry.writeValue, 256));
        function.put("step", sanitizeText(entry.step, 256));
        // The key is written only when ButtonDirectionCodec.sanitizeStep returns non-zero. When
        // present, the parser accepts only 1 or -1, and when absent the import defaults to 0.
        if (ButtonDirectionCodec.sanitizeStep(entry.buttonDirection) != 0) {
            function.put("buttonDirection", entry.buttonDirection);
        }
        // Control settings are read through FunctionCatalog accessors instead of raw fields.
        // isSameFunction compares through the same accessors, so a shared binding and its import
        // compare equal.
        function.put("controlMode", sanitizeText(FunctionCatalog.controlType(entry), 256));
        function.put("minValue", sanitizeText(entry.minValue, 256));
        function.put("maxValue", sanitizeText(entry.maxValue, 256));
        function.put("adjustmentMode", sanitizeText(FunctionCatalog.adjustmentMode(entry), 256));
        function.put("formula", sanitizeText(entry.formula, 1024));
        function.put("mapping", sanitizeText(entry.mapping, 4096));
        function.put("displayStyle", sanitizeText(FunctionCatalog.displayStyle(entry), 256));
        // Each integer must come back as an integral JSON number within int range, or
        // validateFunctionObject throws.
        function.put("controlWidth", FunctionCatalog.controlWidth(entry));
        function.put("controlHeight", FunctionCatalog.controlHeight(entry));
        function.put("controlTextSize", FunctionCatalog.textSize(entry));
        function.put("controlTrackHeight", FunctionCatalog.trackHeight(entry));
        function.put("controlX", FunctionCatalog.controlX(entry));
        function.put("controlY", FunctionCatalog.controlY(entry));
        function.put("controlAlpha", FunctionCatalog.alpha(entry));
        function.put("capabilityType", sanitizeText(entry.capabilityType, 256));
        function.put("capabilityCategory", sanitizeText(entry.capabilityCategory, 256));
        function.put("capabilityAccess", sanitizeText(entry.capabilityAccess, 256));
        function.put("capabilityWritable", entry.capabilityWritable);
        function.put("capabilityName", sanitizeText(entry.capabilityName, 256));
        function.put("capabilityDescription", sanitizeText(entry.capabilityDescription, 1024));
        function.put("capabilityAreaName", sanitizeText(entry.capabilityAreaName, 256));
        function.put("capabilityDataType", sanitizeText(entry.capabilityDataType, 256));
        function.put("icon", sanitizeText(IconResolver.normalizeKey(entry.icon), 256));
        // The envelope's six keys must equal the set parseShareObject requires exactly. Any key
        // added here, or in the function object without also adding it to validateFunctionObject's
        // list, makes every share unreadable.
        JSONObject envelope = new JSONObject();
        envelope.put("schema", 1).put("kind", "function");
        envelope.put("vehicleId", sanitizeText(vehicleId, 96));
        envelope.put("vehicleName", sanitizeText(vehicleName, 96));
        envelope.put("systemVersion", safeSystem);
        envelope.put("function", function);
        // Checking the raw JSON against MAX_BYTES means gunzip's identical limit never rejects a
        // share built here.
        byte[] raw = envelope.toString().getBytes(UTF8);
        if (raw.length > MAX_BYTES) {
            throw new IllegalArgumentException("功能内容过大，无法分享");
        }
        byte[] compressed = gzip(raw);
        // Format: "SX1." + base64url(gzip(json)) + "." + crc32 of the compressed bytes
        String text = SX1_PREFIX + encodeBase64Url(compressed) + "." + crc32Hex(compressed);
        // Compression does not always keep the text small enough. For example, 12000 compressed
        // bytes give 16000 base64 chars, plus 4 for the prefix and 9 for ".crc", which is 16013
        // and just fits under 16384.
        if (text.length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException("功能内容过大，无法分享");
        }
        return text;
    }

    /**
     * Decodes any of the accepted forms into a ShareInfo whose function object has already passed
     * validateFunctionObject, or throws IllegalArgumentException.
     */
    static ShareInfo parseShare(String incoming) throws Exception {
        String value = stripShareScheme(incoming);
        // The size is measured in UTF-8 bytes before any JSON parsing, so oversized input is
        // refused cheaply.
        if (value.getBytes(UTF8).length > MAX_BYTES) {
            throw new IllegalArgumentException("分享内容过大");
        }
        // Text starting with "{" is either the wrapper that toShareJson produces or a raw
        // envelope. Only the wrapper continues into SX1 decoding below.
        if (value.startsWith("{")) {
            JSONObject root = parseJsonObject(value);
            if ("startx-function-share".equals(root.optString("kind"))) {
                // The wrapper needs exactly these three keys. Only a JSON integer equal to 1
                // passes the version check; a string or decimal is rejected.
                requireExactKeys(root, "kind", "version", "payload");
                if (!(root.get("version") instanceof Integer) || root.getInt("version") != 1) {
                    throw new IllegalArgumentException("暂不支持此分享版本");
                }
                if (!(root.get("payload") instanceof String)) {
                    throw new IllegalArgumentException("分享 JSON 内容格式无效");
                }
                // The unwrapped payload goes through the same length, prefix and checksum checks
                // as bare text.
                value = root.getString("payload");
            } else {
                return parseShareObject(root);
            }
        }
        if (value.length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException("分享内容过大");
        }
        if (!value.startsWith(SX1_PREFIX)) {
            throw new IllegalArgumentException("分享内容格式无效");
        }
        // The last '.' must be followed by exactly 8 chars and must come after index 4, so at
        // least one base64 char is present. Example: in "SX1.AAAA.0123abcd" (17 chars) the
        // separator is at 8 and 8 + 9 = 17.
        int crcSeparator = value.lastIndexOf('.');
        if (crcSeparator <= SX1_PREFIX.length() || crcSeparator + 9 != value.length()) {
            throw new IllegalArgumentException("分享内容格式无效");
        }
        // Lowercasing lets uppercase hex match crc32Hex, which always prints lowercase.
        String expectedCrc = value.substring(crcSeparator + 1).toLowerCase(Locale.ROOT);
        if (!expectedCrc.matches("[0-9a-f]{8}")) {
            throw new IllegalArgumentException("分享内容校验码无效");
        }
        // The checksum covers the compressed bytes and is compared before gunzip, so corrupted
        // text is refused without inflating it.
        byte[] compressed = decodeBase64Url(value.substring(SX1_PREFIX.length(), crcSeparator));
        if (!crc32Hex(compressed).equals(expectedCrc)) {
            throw new IllegalArgumentException("分享内容校验失败");
        }
        byte[] inflated = gunzip(compressed);
        return parseShareObject(parseJsonObject(new String(inflated, UTF8)));
    }

    /**
     * parseShare throws on anything it cannot decode, so no wrapper is produced for it. The
     * wrapper carries encodedPayload verbatim.
     */
    static String toShareJson(String encodedPayload) throws Exception {
        // Validate the payload before wrapping it
        parseShare(encodedPayload);
        return new JSONObject().put("kind", "startx-function-share").put("version", 1)
                .put("payload", encodedPayload).toString();
    }

    /**
     * Checks only the prefix, not the checksum or contents. The result is the form that
     * stripShareScheme undoes.
     */
    static String toShareLink(String encodedPayload) {
        if (encodedPayload == null || !encodedPayload.startsWith(SX1_PREFIX)) {
            throw new IllegalArgumentException("分享内容格式无效");
        }
        return JIPLUS_LINK_PREFIX + encodedPayload;
    }

    static String stripShareScheme(String incoming) {
        String value = incoming == null ? "" : incoming.trim();
        boolean schemePrefixed = value.regionMatches(true, 0, JIPLUS_LINK_PREFIX, 0, JIPLUS_LINK_PREFIX.length())
                || value.regionMatches(true, 0, STARTX_LINK_PREFIX, 0, STARTX_LINK_PREFIX.length());
        if (schemePrefixed) {
            // Both prefixes have the same length
            value = value.substring(JIPLUS_LINK_PREFIX.length());
            int query = value.indexOf('?');
            if (query >= 0) {
                value = value.substring(0, query);
            }
            int fragment = value.indexOf('#');
            if (fragment >= 0) {
                value = value.substring(0, fragment);
            }
        }
        return value;
    }

    /**
     * A prefix test only, with no decoding. Passing it does not mean parseShare will succeed on
     * the same text.
     */
    static boolean looksLikeShare(String incoming) {
        String value = stripShareScheme(incoming);
        return value.startsWith("{") || value.startsWith("[")
                || value.startsWith(SX1_PREFIX);
    }

    /**
     * Expects a ShareInfo from parseShare. There every key except buttonDirection was already
     * required, so most optInt defaults below matter only for a ShareInfo built some other way.
     */
    static FunctionCatalog.Binding buildFunctionFromShare(ShareInfo share, String id) throws Exception {
        if (share == null) {
            throw new IllegalArgumentException("分享内容为空");
        }
        JSONObject function = share.function;
        FunctionCatalog.Binding entry = new FunctionCatalog.Binding(
                id,
                getValidatedString(function, "title", 96, true),
                getValidatedString(function, "action", 256, true),
                function.getInt("propertyId"),
                function.getInt("areaId"),
                "FRIEND",
                getValidatedString(function, "writeValue", 256, false),
                getValidatedString(function, "step", 256, false),
                getValidatedString(function, "controlMode", 256, false),
                getValidatedString(function, "minValue", 256, false),
                getValidatedString(function, "maxValue", 256, false),
                getValidatedString(function, "displayStyle", 256, false),
                function.optInt("controlWidth", 820),
                function.optInt("controlHeight", 200),
                function.optInt("controlTextSize", 24),
                function.optInt("controlTrackHeight", 0)
        );
        // Vehicle and system version come from the envelope, not from the function object.
        entry.vehicleProfileId = share.vehicleId;
        entry.vehicleSystemVersion = share.systemVersion;
        entry.propertySource = getValidatedString(function, "propertySource", 256, false);
        entry.nativeName = getValidatedString(function, "nativeName", 256, false);
        entry.adjustmentMode = getValidatedString(function, "adjustmentMode", 256, false);
        // buttonDirection is the one optional function key, so 0 is used when the sender omitted
        // it.
        entry.buttonDirection = function.optInt("buttonDirection", 0);
        entry.formula = getValidatedString(function, "formula", 1024, false);
        entry.mapping = getValidatedString(function, "mapping", 4096, false);
        entry.controlX = function.optInt("controlX", 0);
        entry.controlY = function.optInt("controlY", 0);
        entry.controlAlpha = function.optInt("controlAlpha", 55);
        entry.capabilityType = getValidatedString(function, "capabilityType", 256, false);
        entry.capabilityCategory = getValidatedString(function, "capabilityCategory", 256, false);
        entry.capabilityAccess = getValidatedString(function, "capabilityAccess", 256, false);
        entry.capabilityWritable = function.optBoolean("capabilityWritable", true);
        entry.capabilityName = getValidatedString(function, "capabilityName", 256, false);
        entry.capabilityDescription = getValidatedString(function, "capabilityDescription", 1024, false);
        entry.capabilityAreaName = getValidatedString(function, "capabilityAreaName", 256, false);
        entry.capabilityDataType = getValidatedString(function, "capabilityDataType", 256, false);
        entry.icon = IconResolver.normalizeKey(getValidatedString(function, "icon", 256, false));
        // Review state is reset whatever the sender had, so an imported function always starts
        // unverified as "friend-unreviewed".
        entry.catalogOrigin = "friend";
        entry.originRef = "";
        entry.verifiedBy = "";
        entry.verifiedAt = 0L;
        entry.verified = false;
        entry.reviewNote = "";
        entry.verificationStatus = "friend-unreviewed";
        entry.builtIn = false;
        entry.imported = true;
        return entry;
    }

    /**
     * Builds a throwaway binding with id "compare" and returns the first catalog binding equal to
     * it by isSameFunction. Any exception while building it yields null, the same result as no
     * match.
     */
    static FunctionCatalog.Binding findMatchingFunction(FunctionCatalog catalog, ShareInfo share) {
        if (catalog == null || share == null) {
            return null;
        }
        try {
            FunctionCatalog.Binding imported = buildFunctionFromShare(share, "compare");
            for (FunctionCatalog.Binding entry : catalog.allBindings()) {
                if (isSameFunction(entry, imported)) {
                    return entry;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * True when the share names no vehicle and has property id 0, or when its vehicle id equals
     * the current car model's id.
     */
    static boolean isEmptyOrCurrentVehicle(ShareInfo share) {
        return share != null && (share.isEmptyShare() || share.vehicleId.equals(CarModels.getCurrent().id));
    }

    private static ShareInfo parseShareObject(JSONObject root) throws Exception {
        // The envelope must hold exactly these six keys. Unknown or missing keys both throw.
        requireExactKeys(root, "schema", "kind", "vehicleId", "vehicleName", "systemVersion", "function");
        if (root.optInt("schema", 0) != 1 || !"function".equals(root.optString("kind"))) {
            throw new IllegalArgumentException("暂不支持此分享版本");
        }
        String vehicleId = getValidatedString(root, "vehicleId", 96, false);
        String vehicleName = getValidatedString(root, "vehicleName", 96, false);
        String systemVersion = getValidatedString(root, "systemVersion", 128, false);
        // A function value that is not a JSON object (string, array, null) gives null here and is
        // rejected.
        JSONObject function = root.optJSONObject("function");
        if (function == null) {
            throw new IllegalArgumentException("分享中没有功能数据");
        }
        validateFunctionObject(function);
        return new ShareInfo(vehicleId, vehicleName, systemVersion, function);
    }

    /**
     * Unknown keys are rejected, and every getValidated call below also requires its key to be
     * present with the right type. Together this makes all 32 listed keys mandatory except
     * buttonDirection.
     */
    private static void validateFunctionObject(JSONObject function) throws Exception {
        rejectUnknownKeys(function, "title", "action", "propertyId", "areaId", "propertySource", "nativeName",
                "writeValue", "step", "buttonDirection", "controlMode", "minValue", "maxValue", "adjustmentMode",
                "formula", "mapping", "displayStyle", "controlWidth", "controlHeight", "controlTextSize",
                "controlTrackHeight", "controlX", "controlY", "controlAlpha", "capabilityType", "capabilityCategory",
                "capabilityAccess", "capabilityWritable", "capabilityName", "capabilityDescription",
                "capabilityAreaName", "capabilityDataType", "icon");
        getValidatedString(function, "title", 96, true);
        // A present buttonDirection must be exactly 1 or -1, so 0 or 2 throws.
        if (function.has("buttonDirection")) {
            int direction = getValidatedInt(function, "buttonDirection", false);
            if (direction != 1 && direction != -1) {
                throw new IllegalArgumentException("按键调节方向无效");
            }
        }
        String action = getValidatedString(function, "action", 256, true);
        if (!isSupportedAction(action)) {
            throw new IllegalArgumentException("分享的动作类型无效");
        }
        getValidatedInt(function, "propertyId", true);
        int areaId = getValidatedInt(function, "areaId", false);
        // Applies the same area-range rule that buildShareText enforces, using the shared
        // propertySource string.
        if (!FunctionFilter.isValidInt32Range(function.optString("propertySource"), areaId)) {
            throw new IllegalArgumentException("车辆属性区域无效");
        }
        for (String key : new String[]{"propertySource", "nativeName", "writeValue", "step", "controlMode",
                "minValue", "maxValue", "adjustmentMode", "displayStyle", "capabilityType", "capabilityCategory",
                "capabilityAccess", "capabilityName", "capabilityAreaName", "capabilityDataType", "icon"}) {
            getValidatedString(function, key, 256, false);
        }
        getValidatedString(function, "formula", 1024, false);
        getValidatedString(function, "mapping", 4096, false);
        getValidatedString(function, "capabilityDescription", 1024, false);
        for (String key : new String[]{"controlWidth", "controlHeight", "controlTextSize", "controlTrackHeight",
                "controlX", "controlY", "controlAlpha"}) {
            getValidatedInt(function, key, false);
        }
        // Must be a real JSON boolean; the string "true" or a number fails.
        if (!(function.opt("capabilityWritable") instanceof Boolean)) {
            throw new IllegalArgumentException("读写能力字段无效");
        }
    }

    /**
     * nextClean returns '\0' only at end of input, so trailing content such as "{...}x" or a
     * second object is rejected along with non-object values.
     */
    private static JSONObject parseJsonObject(String value) throws Exception {
        JSONTokener tokener = new JSONTokener(value);
        Object parsed = tokener.nextValue();
        if (!(parsed instanceof JSONObject) || tokener.nextClean() != '\0') {
            throw new IllegalArgumentException("分享 JSON 格式无效，请粘贴手机扫码得到的完整 JSON");
        }
        return (JSONObject) parsed;
    }

    /**
     * Unknown keys are checked first. Then the count and a presence test for each expected key
     * ensure nothing is missing.
     */
    private static void requireExactKeys(JSONObject object, String... expected) {
        rejectUnknownKeys(object, expected);
        if (object.length() != expected.length) {
            throw new IllegalArgumentException("分享内容字段不完整");
        }
        for (String key : expected) {
            if (!object.has(key)) {
                throw new IllegalArgumentException("分享内容字段不完整");
            }
        }
    }

    private static void rejectUnknownKeys(JSONObject object, String... expected) {
        HashSet<String> allowed = new HashSet<String>();
        for (String key : expected) {
            allowed.add(key);
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            if (!allowed.contains(keys.next())) {
                throw new IllegalArgumentException("分享内容包含未知字段");
            }
        }
    }

    /**
     * Shared by isShareable and validateFunctionObject, so the same action rules apply when
     * sending and receiving. Eva actions, local ADB commands and the two jilisten playlist
     * prefixes are excluded, and the action must be known to DeviceRepository.
     */
    private static boolean isSupportedAction(String action) {
        return action != null && !ReadyChecker.isEvaAction(action) && !AdbCommands.isLocalAdbCommand(action)
                && !action.startsWith("jilisten:playlist:")
                && !action.startsWith("jilisten:scene_playlist:")
                && DeviceRepository.isKnownFunction(action);
    }

    /**
     * Null becomes "". Overlong text throws instead of being truncated. Any char below 0x20 other
     * than newline and tab throws, so a carriage return (0x0D) is rejected.
     */
    private static String sanitizeText(String value, int maxLength) {
        String safe = value == null ? "" : value;
        if (safe.length() > maxLength) {
            throw new IllegalArgumentException("功能文本字段过长");
        }
        for (int index = 0; index < safe.length(); index++) {
            char ch = safe.charAt(index);
            if (ch < 0x20 && ch != '\n' && ch != '\t') {
                throw new IllegalArgumentException("功能文本含有无效字符");
            }
        }
        return safe;
    }

    /**
     * A missing key, JSON null, number or boolean all fail the instanceof test, so every call
     * makes its key mandatory. The blank check applies only when required is true, and the length
     * is counted in UTF-16 chars.
     */
    private static String getValidatedString(JSONObject object, String key, int maxLength,
                                             boolean required) {
        Object raw = object.opt(key);
        if (!(raw instanceof String)) {
            throw new IllegalArgumentException("分享字段 " + key + " 无效");
        }
        String value = (String) raw;
        if ((required && value.trim().length() == 0) || value.length() > maxLength) {
            throw new IllegalArgumentException("分享字段 " + key + " 无效");
        }
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if (ch < 0x20 && ch != '\n' && ch != '\t') {
                throw new IllegalArgumentException("分享文本含有无效字符");
            }
        }
        return value;
    }

    /**
     * Rejects Double and Float, so 5.0 fails even though it is whole. The positive flag sets the
     * minimum to 0, which still admits 0. A long such as 4294967296 is above Integer.MAX_VALUE and
     * is rejected.
     */
    private static int getValidatedInt(JSONObject object, String key, boolean positive) {
        Object raw = object.opt(key);
        if (!(raw instanceof Number) || raw instanceof Double || raw instanceof Float) {
            throw new IllegalArgumentException(positive ? "车辆属性信息无效" : "控制面板参数无效");
        }
        long value = ((Number) raw).longValue();
        long min = positive ? 0L : Integer.MIN_VALUE;
        if (value < min || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(positive ? "车辆属性信息无效" : "控制面板参数无效");
        }
        return (int) value;
    }

    private static int requireNonNegative(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("车辆属性信息无效");
        }
        return value;
    }

    /**
     * Length and character checks run first, so blankness is judged on text already accepted by
     * sanitizeText.
     */
    private static String requireNonBlankText(String value, int maxLength, String message) {
        String safe = sanitizeText(value, maxLength);
        if (safe.trim().length() == 0) {
            throw new IllegalArgumentException(message);
        }
        return safe;
    }

    /**
     * Compares the content fields a share carries, reading control settings through the
     * FunctionCatalog accessors. id, origin and review fields are not compared, so a catalog copy
     * matches an import whatever its review state.
     */
    private static boolean isSameFunction(FunctionCatalog.Binding first, FunctionCatalog.Binding second) {
        return equalsNullSafe(first.vehicleProfileId, second.vehicleProfileId)
                && equalsNullSafe(first.title, second.title)
                && equalsNullSafe(first.action, second.action)
                && first.propertyId == second.propertyId
                && first.areaId == second.areaId
                && equalsNullSafe(first.vehicleSystemVersion, second.vehicleSystemVersion)
                && equalsNullSafe(first.propertySource, second.propertySource)
                && equalsNullSafe(first.nativeName, second.nativeName)
                && equalsNullSafe(first.writeValue, second.writeValue)
                && equalsNullSafe(first.step, second.step)
                && first.buttonDirection == second.buttonDirection
                && equalsNullSafe(FunctionCatalog.controlType(first), FunctionCatalog.controlType(second))
                && equalsNullSafe(first.minValue, second.minValue)
                && equalsNullSafe(first.maxValue, second.maxValue)
                && equalsNullSafe(FunctionCatalog.adjustmentMode(first), FunctionCatalog.adjustmentMode(second))
                && equalsNullSafe(first.formula, second.formula)
                && equalsNullSafe(first.mapping, second.mapping)
                && equalsNullSafe(FunctionCatalog.displayStyle(first), FunctionCatalog.displayStyle(second))
                && FunctionCatalog.controlWidth(first) == FunctionCatalog.controlWidth(second)
                && FunctionCatalog.controlHeight(first) == FunctionCatalog.controlHeight(second)
                && FunctionCatalog.textSize(first) == FunctionCatalog.textSize(second)
                && FunctionCatalog.trackHeight(first) == FunctionCatalog.trackHeight(second)
                && FunctionCatalog.controlX(first) == FunctionCatalog.controlX(second)
                && FunctionCatalog.controlY(first) == FunctionCatalog.controlY(second)
                && FunctionCatalog.alpha(first) == FunctionCatalog.alpha(second)
                && equalsNullSafe(first.capabilityType, second.capabilityType)
                && equalsNullSafe(first.capabilityCategory, second.capabilityCategory)
                && equalsNullSafe(first.capabilityAccess, second.capabilityAccess)
                && first.capabilityWritable == second.capabilityWritable
                && equalsNullSafe(first.capabilityName, second.capabilityName)
                && equalsNullSafe(first.capabilityDescription, second.capabilityDescription)
                && equalsNullSafe(first.capabilityAreaName, second.capabilityAreaName)
                && equalsNullSafe(first.capabilityDataType, second.capabilityDataType)
                && equalsNullSafe(IconResolver.normalizeKey(first.icon), IconResolver.normalizeKey(second.icon));
    }

    /**
     * Null and "" compare equal, so a field missing on one side matches an empty string on the
     * other.
     */
    private static boolean equalsNullSafe(String first, String second) {
        String left = first == null ? "" : first;
        String right = second == null ? "" : second;
        return left.equals(right);
    }

    // Unpadded URL-safe base64
    private static String encodeBase64Url(byte[] bytes) {
        // Every 3 bytes become 4 chars. A trailing single byte gives 2 chars and a trailing pair
        // gives 3. Example: 4 bytes give 4 + 2 = 6 chars, and the capacity (16 + 2) / 3 is 6.
        StringBuilder builder = new StringBuilder((bytes.length * 4 + 2) / 3);
        for (int index = 0; index < bytes.length; index += 3) {
            int value = (bytes[index] & 0xff) << 16;
            if (index + 1 < bytes.length) {
                value |= (bytes[index + 1] & 0xff) << 8;
            }
            if (index + 2 < bytes.length) {
                value |= bytes[index + 2] & 0xff;
            }
            builder.append(BASE64_URL[(value >>> 18) & 0x3f]);
            builder.append(BASE64_URL[(value >>> 12) & 0x3f]);
            if (index + 1 < bytes.length) {
                builder.append(BASE64_URL[(value >>> 6) & 0x3f]);
            }
            if (index + 2 < bytes.length) {
                builder.append(BASE64_URL[value & 0x3f]);
            }
        }
        return builder.toString();
    }

    // Strict decoder: rejects invalid characters, impossible lengths and non-zero trailing bits
    private static byte[] decodeBase64Url(String value) {
        // Empty input or a length of 4n+1 is impossible: a single leftover char has only 6 bits
        // and cannot complete a byte.
        if (value.length() == 0 || value.length() % 4 == 1) {
            throw new IllegalArgumentException("分享内容编码无效");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(value.length() * 3 / 4);
        int buffer = 0;
        int bits = 0;
        for (int index = 0; index < value.length(); index++) {
            int digit = decodeBase64Char(value.charAt(index));
            if (digit < 0) {
                throw new IllegalArgumentException("分享内容编码无效");
            }
            // Bits are shifted in 6 at a time, and a byte is emitted once 8 are pending. High bits
            // pushed out of the int are never read.
            buffer = (buffer << 6) | digit;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                output.write((buffer >>> bits) & 0xff);
            }
        }
        // Leftover bits must be zero, so each byte sequence has one accepted encoding. Example: 2
        // chars give 12 bits, which is 1 byte plus 4 spare bits that must all be 0.
        if (bits > 0 && (buffer & ((1 << bits) - 1)) != 0) {
            throw new IllegalArgumentException("分享内容编码无效");
        }
        return output.toByteArray();
    }

    /**
     * Returns -1 for any char outside the table, including '=', '+' and '/', and the caller turns
     * that into an error.
     */
    private static int decodeBase64Char(char ch) {
        if (ch >= 'A' && ch <= 'Z') {
            return ch - 'A';
        }
        if (ch >= 'a' && ch <= 'z') {
            return ch - 'a' + 26;
        }
        if (ch >= '0' && ch <= '9') {
            return ch - '0' + 52;
        }
        if (ch == '-') {
            return 62;
        }
        if (ch == '_') {
            return 63;
        }
        return -1;
    }

    /**
     * finish() writes the gzip trailer before the bytes are collected.
     */
    private static byte[] gzip(byte[] bytes) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(output);
        gzip.write(bytes);
        gzip.finish();
        gzip.close();
        return output.toByteArray();
    }

    /**
     * The running total is checked after each read, so decompression stops as soon as output
     * passes MAX_BYTES instead of inflating a huge payload into memory.
     */
    private static byte[] gunzip(byte[] bytes) throws Exception {
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int total = 0;
        int count;
        while ((count = gzip.read(buffer)) >= 0) {
            total += count;
            if (total > MAX_BYTES) {
                throw new IllegalArgumentException("分享内容解压后过大");
            }
            output.write(buffer, 0, count);
        }
        gzip.close();
        return output.toByteArray();
    }

    /**
     * Always 8 lowercase hex digits, zero-padded; a CRC of 0x1a2b prints as "00001a2b", which
     * matches the format parseShare expects.
     */
    private static String crc32Hex(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return String.format(Locale.ROOT, "%08x", crc.getValue());
    }

    /**
     * Holds the checked envelope values together with a reference to the parsed function object
     * itself.
     */
    static final class ShareInfo {
        final String vehicleId;
        final String vehicleName;
        final String systemVersion;
        final JSONObject function;

        ShareInfo(String vehicleId, String vehicleName, String systemVersion, JSONObject function) {
            this.vehicleId = vehicleId;
            this.vehicleName = vehicleName;
            this.systemVersion = systemVersion;
            this.function = function;
        }

        /**
         * A share counts as empty when it names no vehicle and its property id is 0.
         */
        boolean isEmptyShare() {
            return vehicleId.length() == 0 && propertyId() == 0;
        }

        String title() {
            // The fallback title applies only when the key is absent; parsed shares always carry a
            // non-blank title.
            return function.optString("title", "未命名功能");
        }

        int propertyId() {
            return function.optInt("propertyId", 0);
        }

        int areaId() {
            return function.optInt("areaId", 0);
        }
    }
}
