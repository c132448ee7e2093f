/*
 * Connects the EVA assistant to the car: it reads feature values, publishes a hashed snapshot of
 * usable functions and automations, and runs a confirmed plan only if that snapshot has not
 * changed. The static knobService and carService are shared by every instance and must be set
 * through attachServices before any read or action succeeds. isReady compares the car model id and
 * VIN captured at construction with current values, so switching vehicles invalidates an instance.
 * Each asynchronous entry point returns a cancel Runnable and reports through its callback at most
 * once, using shared flag arrays and main-looper Handler timeouts.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads vehicle state, lists scenes and runs functions, automations and media keys for EVA while the session stays valid. */
final class VehicleTools {

    /**
     * Shared by all instances; attachServices sets both fields and detach clears both.
     */
    private static KnobService knobService;
    private static CarFeatureController carService;
    private static void runBoth(Runnable first, Runnable second) { first.run(); second.run(); }
    /**
     * An empty errorText means SUCCESS. Removing the guard first stops the timeout from also
     * reporting. errorText must be non-null here, unlike completeFunctionCall, which treats null
     * as success.
     */
    private static void completeEvaOperation(Handler handler, Runnable guard, Consumer<JSONObject> callback, JSONObject result, String errorText) {
        handler.removeCallbacks(guard); ConsumerHelper.acceptValue(callback, buildOutcome(errorText.isEmpty() ? "SUCCESS" : "FAILED", errorText.isEmpty() ? "EVA 已返回操作结果。" : errorText));
    }
    /**
     * A null or empty error gives SUCCESS with the entry title in the text; otherwise the error
     * text is reported as FAILED.
     */
    private static void completeFunctionCall(Handler handler, Runnable guard, Consumer<JSONObject> callback, FunctionCatalog.Binding entry, String label, String error) {
        handler.removeCallbacks(guard);
        ConsumerHelper.acceptValue(callback, buildOutcome(error == null || error.isEmpty() ? "SUCCESS" : "FAILED", error == null || error.isEmpty() ? "已收到「" + entry.title + "」的操作结果。" : error)); }
    /**
     * Volume changes are never read back, so success is reported as UNCONFIRMED rather than
     * SUCCESS.
     */
    private static void reportVolumeSubmitted(Consumer<JSONObject> callback, String label, String error) {
        ConsumerHelper.acceptValue(callback, buildOutcome(error == null || error.isEmpty() ? "UNCONFIRMED" : "FAILED", error == null || error.isEmpty() ? "已提交媒体音量调整，请以实际音量为准。" : error)); }
    public static void sendVolumeResult(Consumer<JSONObject> callback, String label, String error) { reportVolumeSubmitted(callback, label, error); }
    public static void sendFunctionResult(Handler handler, Runnable guard, Consumer<JSONObject> callback, FunctionCatalog.Binding entry, String label, String error) { completeFunctionCall(handler, guard, callback, entry, label, error); }
    /**
     * One-element arrays act as mutable cells that lambdas can share. timeout[0] is assigned after
     * the lambda that reads it has been created.
     */
    private static void finishAndCancelTimeout(boolean[] finished, Handler handler, Runnable[] timeout) { finished[0] = true; handler.removeCallbacks(timeout[0]); }
    private static boolean isFinished(boolean[] finished) { return finished[0]; }
    /**
     * Whichever comes first, a result or the timeout, is delivered and marks the operation
     * finished; later calls are ignored.
     */
    private static void completeOnce(boolean[] finished, Handler handler, Runnable[] timeout, Consumer<JSONObject> callback, JSONObject payload) {
        if (!finished[0]) { finished[0] = true; handler.removeCallbacks(timeout[0]); ConsumerHelper.acceptValue(callback, payload); } }
    private static void reportReadTimeout(Consumer<JSONObject> callback) {
        ConsumerHelper.acceptValue(callback, buildOutcome("FAILED", "车辆状态读取超时，请稍后再试。")); }
    /**
     * finished is set only by cancel and suppresses any later report; answered lets only the first
     * report through. This method does not remove the timeout, so callers such as
     * completeEvaOperation do that themselves.
     */
    private static void completeIfUnanswered(boolean[] finished, boolean[] answered, Consumer<JSONObject> callback, JSONObject result) {
        if (!finished[0] && !answered[0]) { answered[0] = true; ConsumerHelper.acceptValue(callback, result); } }
    private static void cancelWithTimeout(boolean[] finished, Handler handler, Runnable timeout) {
        finished[0] = true; handler.removeCallbacks(timeout); }
    private static void reportNoFinalResult(Consumer<JSONObject> callback) {
        ConsumerHelper.acceptValue(callback, buildOutcome("UNCONFIRMED", "没有收到完成结果，请核对实际状态。")); }
    /**
     * Used as the media "active" check, so it turns false after cancel or when readiness is lost.
     */
    private boolean isNotFinishedAndReady(boolean[] finished) { return !finished[0] && isReady(); }
    private static void reportAutomationSubmitted(Consumer<JSONObject> callback, String errorText) {
        // An empty message means the automation was submitted, but its result is unknown, so it is
        // reported as UNCONFIRMED.
        ConsumerHelper.acceptValue(callback, buildOutcome(errorText.isEmpty() ? "UNCONFIRMED" : "FAILED", errorText.isEmpty() ? "已提交自动执行，请在执行日志核对结果。退出交谈或点停止会取消本次未完成的步骤。" : errorText)); }
    private final Context context;
    /**
     * ownerId and deviceId are captured once and compared on every isReady call.
     */
    private final String ownerId;
    private final String deviceId;
    /**
     * Cancel hooks for running automations, added in executeScene and run by cancelPending.
     */
    private final java.util.List<Runnable> pendingCancels = new java.util.ArrayList<>();

    VehicleTools(Context context) { this.context = context; ownerId = CarModels.getCurrent().id; deviceId = new DeviceRepository(context).getVehicleVin(); }

    static void attachServices(KnobService service, CarFeatureController controller) { knobService = service; carService = controller; }

    /**
     * Clears the fields only if the caller is the service currently attached, so a stale service
     * detaching late cannot wipe out a newer attachment.
     */
    static void detach(KnobService service) { if (knobService == service) { knobService = null; carService = null; } }

    /**
     * key is either "all" or a group name. An unknown key maps to an empty title list, so no
     * entries match and the "not provided" failure is reported.
     */
    Runnable readVehicleState(String key, Consumer<JSONObject> callback) {
        Handler handler = new Handler(Looper.getMainLooper()); boolean[] finished = {false}; Runnable[] timeout = {null};
        Consumer<JSONObject> finish = result -> completeOnce(finished, handler, timeout, callback, result);
        // The timeout goes through finish, so it marks the read finished and any value that
        // arrives later is dropped.
        timeout[0] = () -> reportReadTimeout(finish);
        Runnable cancel = () -> finishAndCancelTimeout(finished, handler, timeout);
        if (!isReady() || carService == null) { ConsumerHelper.acceptValue(finish, buildOutcome("FAILED", "车辆读取尚未就绪。")); return cancel; }
        Map<String, java.util.List<String>> groups = new HashMap<>(); groups.put("battery", Arrays.asList("高压电池SOC", "电池电量")); groups.put("speed", Arrays.asList("车速")); groups.put("gear", Arrays.asList("当前挡位", "挡位")); groups.put("charging", Arrays.asList("充电状态")); groups.put("climate", Arrays.asList("空调电源", "空调温度")); groups.put("lights", Arrays.asList("大灯")); groups.put("windows", Arrays.asList("主驾车窗", "副驾车窗")); groups.put("seats", Arrays.asList("主驾座椅加热", "副驾座椅加热")); groups.put("drive_mode", Arrays.asList("驾驶模式"));
        // Only bindings with a nonzero propertyId are readable, so only those are kept.
        java.util.List<FunctionCatalog.Binding> entries = new java.util.ArrayList<>(); for (FunctionCatalog.Binding entry : listFunctions()) if (entry.propertyId != 0 && (key.equals("all") || groups.getOrDefault(key, Collections.emptyList()).contains(entry.title))) entries.add(entry);
        if (entries.isEmpty()) { ConsumerHelper.acceptValue(finish, buildOutcome("FAILED", "本车尚未提供这项可读状态。")); return cancel; }
        // At most 8 entries are read, one after another, and the single 8 s timeout covers the
        // whole sequence. For example, "all" with 12 readable entries reads only the first 8.
        handler.postDelayed(timeout[0], 8000L); readNextStatus(entries.subList(0, Math.min(8, entries.size())), 0, 0, new java.util.ArrayList<>(), () -> isFinished(finished), finish, handler); return cancel;
    }

    /**
     * Reads one entry, posts its reply back onto the main handler, then recurses with index + 1,
     * so the reads never overlap. When all are done, the outcome is SUCCESS if every read worked,
     * FAILED if none did, and PARTIAL otherwise. For example, 3 entries with 2 readable values
     * give PARTIAL with the three lines joined by "；".
     */
    private void readNextStatus(java.util.List<FunctionCatalog.Binding> entries, int index, int successCount, java.util.List<String> lines,
                                BooleanSupplier superseded, Consumer<JSONObject> callback, Handler handler) {
        if (BoolUtils.evaluate(superseded)) return;
        if (!isReady() || carService == null) { ConsumerHelper.acceptValue(callback, buildOutcome("FAILED", "车辆状态已改变。")); return; }
        if (index >= entries.size()) { String n = successCount == entries.size() ? "SUCCESS" : successCount == 0 ? "FAILED" : "PARTIAL"; ConsumerHelper.acceptValue(callback, buildOutcome(n, String.join("；", lines))); return; }
        FunctionCatalog.Binding entry = entries.get(index); carService.readFeatureValue(entry, true, (value, error) -> handler.post(() -> {
            // A read counts as successful only with no error and a non-empty value; failed entries
            // still add a placeholder line.
            if (BoolUtils.evaluate(superseded)) return; boolean ok = (error == null || error.isEmpty()) && value != null && !value.isEmpty(); lines.add(entry.title + "：" + (ok ? value : "暂不可用")); readNextStatus(entries, index + 1, successCount + (ok ? 1 : 0), lines, superseded, callback, handler); })); }

    /**
     * Runs every stored automation cancel hook, then empties the list.
     */
    void cancelPending() { for (Runnable r : new java.util.ArrayList<>(pendingCancels)) r.run(); pendingCancels.clear(); }

    /**
     * The VIN is re-read on every call, so a vehicle change makes previously built instances
     * report not ready.
     */
    boolean isReady() {
        return ownerId.equals(CarModels.getCurrent().id) && deviceId.equals(new DeviceRepository(context).getVehicleVin())
                && LicenseManager.isLicensed(context) && new DeviceRepository(context).isEnabled();
    }

    /**
     * revision is the first 15 hex digits of SHA-256 over all scenes, which is 60 bits, so it
     * always fits a non-negative long. Matches use name containment in either direction or an
     * exact id, capped at 100. If nothing matches, the first 100 scenes are returned instead,
     * while total still counts every scene.
     */
    JSONObject buildSceneSnapshot(String query) {
        JSONArray scenes = collectSceneItems(); JSONArray matches = new JSONArray(); long revision = Long.parseLong(sha256Hex(scenes.toString()).substring(0, 15), 16);
        for (int index = 0; index < scenes.length() && matches.length() < 100; index++) { JSONObject item = scenes.optJSONObject(index);
            if (query == null || query.isEmpty() || query.contains(item.optString("name")) || item.optString("name").contains(query) || query.equals(item.optString("id"))) matches.put(item); }
        if (matches.length() == 0) for (int index = 0; index < Math.min(100, scenes.length()); index++) matches.put(scenes.opt(index));
        return EvaProtocol.jsonOf("revision", revision, "total", scenes.length(), "scenes", matches);
    }

    /**
     * Functions come first, then automations, in list order. The revision depends on this order,
     * and each fingerprint hashes that item's own JSON.
     */
    private JSONArray collectSceneItems() {
        JSONArray scenes = new JSONArray();
        for (FunctionCatalog.Binding entry : listFunctions()) scenes.put(EvaProtocol.jsonOf("id", "function:" + entry.id, "name", entry.title, "enabled", true, "summary", "本车功能", "fingerprint", sha256Hex(FunctionCatalog.toJsonArray(Collections.singletonList(entry)).toString())));
        // An automation that throws while being serialized is skipped, so it cannot stop the
        // snapshot from being built.
        for (AutomationStore.Rule rule : loadAutomations()) try { scenes.put(EvaProtocol.jsonOf("id", "automation:" + rule.ruleId, "name", rule.name, "enabled", rule.enabled, "summary", "自动执行，共 " + rule.actions.size() + " 步", "fingerprint", sha256Hex(rule.toJson().toString()))); } catch (Exception ignored) {}
        return scenes;
    }

    /**
     * Checks run in order: readiness, confirmation (media commands need none), then the plan's
     * revision against a fresh snapshot. A plan with no revision reads -1, which never equals the
     * non-negative revision, so it fails.
     */
    Runnable executeScene(JSONObject plan, Consumer<JSONObject> callback) {
        boolean[] finished = {false}; boolean[] answered = {false}; Handler handler = new Handler(Looper.getMainLooper());
        Consumer<JSONObject> finish = payload -> completeIfUnanswered(finished, answered, callback, payload);
        Runnable timeout = () -> reportNoFinalResult(finish);
        Runnable cancel = () -> cancelWithTimeout(finished, handler, timeout);
        if (!isReady() || knobService == null || carService == null) { ConsumerHelper.acceptValue(finish, buildOutcome("FAILED", "请先开启吉+并完成授权。")); return cancel; }
        if (plan.optString("confirmation").isEmpty() && !plan.optString("tool").equals("control_media")) { ConsumerHelper.acceptValue(finish, buildOutcome("FAILED", "本次操作尚未确认。")); return cancel; }
        if (plan.optLong("revision", -1L) != buildSceneSnapshot("").optLong("revision")) { ConsumerHelper.acceptValue(finish, buildOutcome("FAILED", "功能已发生变化，请重新提出请求。")); return cancel; }
        if (plan.optString("tool").equals("control_media")) {
            // Media commands finish before any scene lookup. Their active check turns false once
            // cancel sets finished.
            controlMedia(plan.optString("command"), () -> isNotFinishedAndReady(finished), finish); return cancel; }
        String id = plan.optString("scene_id"); AutomationStore.Rule rule = null; FunctionCatalog.Binding entry = null;
        if (id.startsWith("automation:")) {
            // If several rules share an id, the last one wins. A missing or disabled rule fails
            // immediately.
            for (AutomationStore.Rule candidate : loadAutomations()) if (id.equals("automation:" + candidate.ruleId)) rule = candidate; if (rule == null || !rule.enabled) { ConsumerHelper.acceptValue(finish, buildOutcome("FAILED", "该自动执行已删除或停用。")); return cancel; }
            // The automation path posts no timeout. The combined cancel is stored so that
            // cancelPending can also stop the automation.
            Runnable cancelAutomation = knobService.runEva(rule, message -> reportAutomationSubmitted(finish, message)); Runnable cancelEntry = () -> runBoth(cancel, cancelAutomation); pendingCancels.add(cancelEntry); return cancelEntry;
        }
        for (FunctionCatalog.Binding item : listFunctions()) if (id.equals("function:" + item.id)) entry = item;
        // For control_vehicle, command matching replaces the scene-id lookup and can override an
        // entry found by id.
        if (plan.optString("tool").equals("control_vehicle")) entry = matchVehicleCommand(listFunctions(), plan.optString("command"), plan.optInt("args", Integer.MIN_VALUE));
        if (entry == null) { ConsumerHelper.acceptValue(finish, buildOutcome("FAILED", "本车暂未提供可明确匹配的这项操作。已保存功能可用“运行功能＋名称”调用。")); return cancel; }
        // The 12 s timeout reports UNCONFIRMED, not FAILED, because the action may still have
        // taken effect.
        handler.postDelayed(timeout, 12000L); try {
            // EVA-type actions go through ReadyChecker; all others go to carService, where
            // MessageForwarder holds the timeout so it can be removed when a result arrives.
            if (ReadyChecker.isEvaAction(entry.action)) ReadyChecker.performAction(context, entry.action, (result, error) -> completeEvaOperation(handler, timeout, finish, result, error));
            else carService.runAutomaticWithResult(entry, "eva-companion", new MessageForwarder(handler, timeout, finish, entry));
        } catch (Exception ignored) { handler.removeCallbacks(timeout); ConsumerHelper.acceptValue(finish, buildOutcome("FAILED", "本次操作未完成。")); }
        return cancel;
    }

    /**
     * Maps a command to candidate titles and option labels, then looks for a writable binding with
     * a property id. It returns null for an unknown command, for one binding whose options map the
     * wanted labels to different keys, or when more than one binding matches. For example, "ac_on"
     * with a single "AC" binding whose "开启" option has key k returns a copy with writeValue k.
     */
    static FunctionCatalog.Binding matchVehicleCommand(java.util.List<FunctionCatalog.Binding> functions, String command, int value) {
        String[] names; String[] values;
        switch (command) {
            case "climate_on": names = new String[]{"空调电源"}; values = new String[]{"开启", "打开"}; break;
            case "climate_off": names = new String[]{"空调电源"}; values = new String[]{"关闭"}; break;
            case "ac_on": names = new String[]{"AC", "空调AC"}; values = new String[]{"开启", "打开"}; break;
            case "ac_off": names = new String[]{"AC", "空调AC"}; values = new String[]{"关闭"}; break;
            case "auto_on": names = new String[]{"空调自动", "空调AUTO"}; values = new String[]{"开启", "打开"}; break;
            case "recirc_on": names = new String[]{"空调循环", "内外循环"}; values = new String[]{"内循环"}; break;
            case "recirc_off": names = new String[]{"空调循环", "内外循环"}; values = new String[]{"外循环"}; break;
            case "temp_sync_on": names = new String[]{"空调温度同步", "温度同步"}; values = new String[]{"开启", "打开"}; break;
            case "temp_sync_off": names = new String[]{"空调温度同步", "温度同步"}; values = new String[]{"关闭"}; break;
            case "driver_window_close": names = new String[]{"主驾车窗"}; values = new String[]{"关闭", "全关"}; break;
            case "passenger_window_close": names = new String[]{"副驾车窗"}; values = new String[]{"关闭", "全关"}; break;
            case "hazard_on": names = new String[]{"双闪", "危险警示灯"}; values = new String[]{"开启", "打开"}; break;
            case "hazard_off": names = new String[]{"双闪", "危险警示灯"}; values = new String[]{"关闭"}; break;
            case "headlight_off": names = new String[]{"大灯", "大灯模式"}; values = new String[]{"关闭"}; break;
            case "headlight_position": names = new String[]{"大灯", "大灯模式"}; values = new String[]{"示廓灯"}; break;
            case "headlight_low": names = new String[]{"大灯", "大灯模式"}; values = new String[]{"近光灯"}; break;
            case "headlight_auto": names = new String[]{"大灯", "大灯模式"}; values = new String[]{"自动"}; break;
            default: return null;
        }
        FunctionCatalog.Binding match = null;
        for (FunctionCatalog.Binding entry : functions) if (Arrays.asList(names).contains(entry.title) && entry.propertyId != 0 && entry.capabilityWritable) {
            KeyValueList catalog = KeyValueList.parse(KeyValueList.labelOf(entry)); String selected = null;
            for (int index = 0; index < catalog.values.length; index++) if (Arrays.asList(values).contains(catalog.values[index])) {
                if (selected != null && !selected.equals(catalog.keys[index])) return null; selected = catalog.keys[index]; }
            // The match is a copy, so setting writeValue does not change the catalog's binding.
            if (selected == null) continue; if (match != null) return null; match = entry.copy(); match.writeValue = selected;
        }
        return match;
    }

    static JSONObject buildOutcome(String outcome, String text) {
        return EvaProtocol.jsonOf("outcome", outcome, "text", text); }

    /**
     * Builds a fresh catalog on every call, keeping bindings that are both usable and selected for
     * this car, in catalog order.
     */
    private java.util.List<FunctionCatalog.Binding> listFunctions() { java.util.List<FunctionCatalog.Binding> output = new java.util.ArrayList<>(); for (FunctionCatalog.Binding entry : new FunctionCatalog(context).allBindings()) if (CloudCatalog.isUsable(context, entry) && FunctionFilter.isSelectedForCar(entry)) output.add(entry); return output; }
    /**
     * A load failure yields an empty list, so the snapshot and the lookups still work without
     * automations.
     */
    private java.util.List<AutomationStore.Rule> loadAutomations() { try { return new AutomationStore(context).loadOrderedRules(ownerId); } catch (Exception ignored) { return Collections.emptyList(); } }
    /**
     * Produces 64 lowercase hex characters; Locale.ROOT keeps the formatting independent of
     * locale.
     */
    private static String sha256Hex(String value) { try { byte[] result = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder text = new StringBuilder(); for (byte item : result) text.append(String.format(java.util.Locale.ROOT, "%02x", item & 0xff)); return text.toString(); } catch (Exception exception) { throw new IllegalStateException(exception); } }
    private void controlMedia(String command, BooleanSupplier active, Consumer<JSONObject> callback) {
        // Volume changes are a single step, +1 or -1. The active supplier is passed along so the
        // client can stop if the operation is cancelled.
        if (command.equals("volume_up") || command.equals("volume_down")) { carService.getClient().setVolume(null, command.equals("volume_up") ? 1 : -1, () -> BoolUtils.evaluate(active), new ConsumerBridge(callback)); return; }
        int key; switch (command) { case "resume": key = KeyEvent.KEYCODE_MEDIA_PLAY; break; case "pause": key = KeyEvent.KEYCODE_MEDIA_PAUSE; break; case "next": key = KeyEvent.KEYCODE_MEDIA_NEXT; break; case "previous": key = KeyEvent.KEYCODE_MEDIA_PREVIOUS; break; default: ConsumerHelper.acceptValue(callback, buildOutcome("FAILED", "不支持这项媒体操作。")); return; }
        // Cancellation is checked only after the command is validated and before any key is sent.
        if (!BoolUtils.evaluate(active)) { ConsumerHelper.acceptValue(callback, buildOutcome("FAILED", "本次操作已取消。")); return; }
        // A down and an up event with the same timestamp form one key press. The player does not
        // confirm it, so the outcome is UNCONFIRMED.
        try { AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); if (audio == null) throw new IllegalStateException(); long now = SystemClock.uptimeMillis(); audio.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0)); audio.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, key, 0)); ConsumerHelper.acceptValue(callback, buildOutcome("UNCONFIRMED", "已向当前播放器提交请求，请以实际播放状态为准。")); }
        catch (Exception exception) { ConsumerHelper.acceptValue(callback, buildOutcome("FAILED", "本车播放器暂未接受这项操作。")); }
    }
}
