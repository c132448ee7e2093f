/*
 * Edits one card's call settings: the command text plus a JSON config holding the call kind, the
 * route and the intent parameters. The constructor parses the saved config, rejects an unknown
 * kind or route, places the kind, route and hint views above the command input and the parameters
 * button at the end of the form, then refreshViews syncs labels and visibility with the config.
 * Pickers write single keys through putConfig, while the parameter dialogs edit copies and replace
 * config only after AdbPair accepts a candidate. buildRequest packages whatever command and config
 * are current.
 */
package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class CallCardEditor {
    final MainActivity activity;
    final EditText cmd;
    final TextView kind;
    final TextView route;
    final TextView params;
    final TextView hint;
    final View shellPanel;
    final View autoHint;
    /**
     * The editor's only mutable state; a missing "kind" reads as "shell" and a missing "route" as
     * "auto".
     */
    JSONObject config;

    CallCardEditor(MainActivity activity, LinearLayout form, EditText commandInput, String rawConfig, View shellView, View autoRouteHint) {
        this.activity = activity;
        cmd = commandInput;
        shellPanel = shellView;
        autoHint = autoRouteHint;
        try {
            // An empty string yields an empty object, so the defaults in getKind and getRoute
            // apply; a malformed string is reported with a fixed message and the parse error is
            // dropped.
            config = rawConfig.isEmpty() ? new JSONObject() : new JSONObject(rawConfig);
        } catch (Exception error) {
            throw new IllegalArgumentException("保存的调用参数无法读取");
        }
        // Checked before any view is created, so a rejected card leaves the form untouched;
        // refreshViews later relies on both lookups being non-negative to index the label arrays.
        if (AdbPair.indexOf(AdbPair.KINDS, getKind()) < 0
                || AdbPair.indexOf(AdbPair.ROUTES, getRoute()) < 0)
            throw new IllegalArgumentException("此卡片的调用方式暂不支持，请使用对应版本编辑");
        kind = ViewFactory.createButton(activity, "", false);
        route = ViewFactory.createButton(activity, "", false);
        params = ViewFactory.createButton(activity, "调用参数", false);
        hint = ViewFactory.createSecondaryText(activity, "");
        // The index is read once: kind goes in at index, route at index+1 and hint at index+2,
        // which pushes the command input down to index+3, so the three sit above it in that order;
        // params, added without an index, lands at the end of the form.
        int index = form.indexOfChild(commandInput);
        form.addView(kind, index, ViewFactory.createItemParams(activity, false));
        form.addView(route, index + 1, ViewFactory.createItemParams(activity, false));
        form.addView(hint, index + 2, ViewFactory.createItemParams(activity, false));
        form.addView(params, ViewFactory.createItemParams(activity, false));
        kind.setOnClickListener(view -> showKindPicker(activity, view));
        route.setOnClickListener(view -> showRoutePicker(activity, view));
        params.setOnClickListener(view -> showIntentDialog());
        refreshViews();
    }

    AdbPair buildRequest() {
        return new AdbPair(cmd.getText().toString(), config.toString());
    }

    String getKind() {
        return config.optString("kind", "shell");
    }

    String getRoute() {
        return config.optString("route", "auto");
    }

    /**
     * Wraps the checked JSONException in an unchecked one so the dialog lambdas can call this
     * directly.
     */
    void putConfig(String key, String value) {
        try {
            config.put(key, value);
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    private void showKindPicker(MainActivity activity, View anchor) {
        ViewFactory.showChoiceDialog(activity, "调用类型", "按原功能的实际调用类型选择", AdbPair.KIND_LABELS, (dialog, index) -> {
            putConfig("kind", AdbPair.KINDS[index]);
            // Choosing the kind at index 0 drops the routes "app" and "background", and any other
            // kind drops "local"; both fall back to "auto" so the stored route stays one this
            // kind's route picker lists.
            if ((index == 0 && (getRoute().equals("app") || getRoute().equals("background")))
                    || (index != 0 && getRoute().equals("local")))
                putConfig("route", "auto");
            refreshViews();
        });
    }

    private void showRoutePicker(MainActivity activity, View anchor) {
        boolean shell = getKind().equals("shell");
        // The entries are indexes into ROUTES and ROUTE_LABELS; labels and summary run parallel to
        // them, so on a shell card picking the third entry stores ROUTES[4].
        int[] values = shell ? new int[]{0, 1, 4} : new int[]{0, 1, 2, 3};
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) labels[i] = AdbPair.ROUTE_LABELS[values[i]];
        String[] summary = shell
                ? new String[]{"沿用本机 ADB；指令尚未提交时可转 EVCC", "由吉+直接申请已有 su 权限，无需 ADB 连接", "以吉+自身权限执行 Shell，不申请 Root"}
                : new String[]{"通过已有 ADB 或 EVCC Shell 发送", "由吉+取得本机 Root 后发送", "以吉+自身权限发送", "以吉+自身权限请求后台调用"};
        ViewFactory.showListDialog(activity, "执行方式", "选择后只改变本张卡片", labels, summary, (dialog, index) -> {
            putConfig("route", AdbPair.ROUTES[values[index]]); refreshViews();
        });
    }

    void refreshViews() {
        boolean shell = getKind().equals("shell");
        // The label arrays are indexed by position in KINDS and ROUTES, which holds because only
        // values from those arrays are ever stored.
        kind.setText("调用类型：" + AdbPair.KIND_LABELS[AdbPair.indexOf(AdbPair.KINDS, getKind())]);
        route.setText("执行方式：" + AdbPair.ROUTE_LABELS[AdbPair.indexOf(AdbPair.ROUTES, getRoute())]);
        cmd.setHint(shell ? "输入或粘贴 Shell 指令" : "动作名称（Action），例如 android.settings.SETTINGS");
        cmd.setMinLines(shell ? 4 : 2);
        // Shell cards hide the intent parameters button and show the shell panel, other kinds the
        // reverse; the auto-route hint depends only on the route.
        params.setVisibility(shell ? View.GONE : View.VISIBLE);
        shellPanel.setVisibility(shell ? View.VISIBLE : View.GONE);
        autoHint.setVisibility(getRoute().equals("auto") ? View.VISIBLE : View.GONE);
        hint.setText(shell ? "可按行填写多条指令，依次执行；不必另写 su。动作名称请先选择广播、页面或服务。" :
                "只填写动作名称；包名、组件和附加参数可在「调用参数」中填写。发送成功不代表目标功能已经生效。"
                + (getKind().equals("service") ? " Android 8 及以上按前台服务启动，目标服务须支持。" : ""));
    }

    void showIntentDialog() {
        LinearLayout content = ViewFactory.createColumn(activity);
        // keys and tips are parallel, and inputs is filled in the same order, so saveCallParams
        // pairs each key with its field by index.
        String[] keys = {"package", "component", "category", "data", "mime", "flags"};
        String[] tips = {"目标包名（可选）", "目标组件（包名/类名，可选）", "Category（多个用逗号分隔，可选）",
                "数据地址 URI（可选）", "数据类型 MIME（可选）", "Flags（十进制或 0x 十六进制，可选）"};
        ArrayList<EditText> inputs = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            content.addView(ViewFactory.createSecondaryText(activity, tips[i]));
            EditText input = ViewFactory.createTextField(activity, tips[i]);
            input.setSingleLine(true);
            input.setText(config.optString(keys[i], ""));
            content.addView(input, ViewFactory.createItemParams(activity, false));
            inputs.add(input);
        }
        // A one-element holder lets the lambdas swap in a new working array; working on a copy
        // keeps config unchanged until the parameters are applied.
        JSONArray[] extras = {copyArray(config.optJSONArray("extras"))};
        LinearLayout extraList = ViewFactory.createColumn(activity);
        content.addView(extraList);
        // The runnable is stored in a holder so each item's click handler can pass it on and the
        // list is rebuilt after the extra dialog edits or deletes an entry; an entry that is not
        // an object is listed as a format error.
        Runnable[] refresh = {null};
        refresh[0] = () -> {
            extraList.removeAllViews();
            for (int i = 0; i < extras[0].length(); i++) {
                JSONObject extra = extras[0].optJSONObject(i);
                TextView item = ViewFactory.createButton(activity, "参数 " + (i + 1) + "："
                        + (extra == null ? "格式错误" : extra.optString("name", "")), false);
                extraList.addView(item, ViewFactory.createItemParams(activity, false));
                int position = i;
                item.setOnClickListener(view -> showExtraDialog(extras, position, refresh[0]));
            }
        };
        refresh[0].run();
        TextView add = ViewFactory.createButton(activity, "添加附加参数", false);
        content.addView(add, ViewFactory.createItemParams(activity, false));
        add.setOnClickListener(view -> {
            // The limit of 64 is enforced only when adding, not when the dialog opens.
            if (extras[0].length() >= 64)
                Toast.makeText(activity, "附加参数最多 64 项", Toast.LENGTH_LONG).show();
            else showExtraDialog(extras, -1, refresh[0]);
        });
        ViewFactory.showAlert(activity, "调用参数", "只应用到当前编辑内容；保存卡片后生效", content, "应用参数", "取消",
                () -> saveCallParams(keys, inputs, extras));
    }

    private boolean saveCallParams(String[] keys, ArrayList<EditText> inputs, JSONArray[] extras) {
        try {
            // The copy is made through a string round-trip so a rejected value leaves config
            // unchanged; every field is trimmed and stored, so a cleared field becomes an empty
            // string instead of being removed.
            JSONObject next = new JSONObject(config.toString());
            for (int i = 0; i < keys.length; i++) next.put(keys[i], inputs.get(i).getText().toString().trim());
            next.put("extras", extras[0]);
            // Built only to validate the edited values; throws when they are invalid.
            new AdbPair(cmd.getText().toString(), next.toString());
            config = next;
            return true;
        } catch (Exception error) {
            Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    void showExtraDialog(JSONArray[] extras, int index, Runnable refresh) {
        // An index of -1 means a new entry; an existing entry that is not an object opens as a
        // blank form.
        JSONObject old = index < 0 ? new JSONObject() : extras[0].optJSONObject(index);
        if (old == null) old = new JSONObject();
        LinearLayout content = ViewFactory.createColumn(activity);
        EditText name = ViewFactory.createTextField(activity, "参数名称"), value = ViewFactory.createTextField(activity, "参数值");
        name.setSingleLine(true); value.setSingleLine(false); value.setMinLines(2);
        name.setText(old.optString("name", "")); value.setText(old.optString("value", ""));
        // An unknown stored type gives indexOf -1, which max turns into 0, the first type.
        int[] type = {Math.max(0, AdbPair.indexOf(AdbPair.EXTRA_TYPES, old.optString("type", "string")))};
        TextView typeButton = ViewFactory.createButton(activity, "类型：" + AdbPair.EXTRA_TYPE_LABELS[type[0]], false);
        typeButton.setOnClickListener(view -> ViewFactory.showChoiceDialog(activity, "参数类型", "Boolean 填 true 或 false；数字须符合所选类型",
                AdbPair.EXTRA_TYPE_LABELS,
                (dialog, item) -> { type[0] = item; typeButton.setText("类型：" + AdbPair.EXTRA_TYPE_LABELS[item]); }));
        content.addView(name, ViewFactory.createItemParams(activity, false)); content.addView(typeButton, ViewFactory.createItemParams(activity, false)); content.addView(value, ViewFactory.createItemParams(activity, false));
        // The delete handler is created before the dialog exists, so it reaches the dialog through
        // this holder, which is filled at the showDialog call below.
        AlertDialog[] reference = {null};
        if (index >= 0) {
            TextView delete = ViewFactory.createButton(activity, "删除这个参数", false);
            content.addView(delete, ViewFactory.createItemParams(activity, false));
            // Deletion changes the working array at once without validation; config is still only
            // replaced when the parameters are applied.
            delete.setOnClickListener(view -> { extras[0].remove(index); refresh.run(); reference[0].dismiss(); });
        }
        // Only the name is required; an empty value is passed on to AdbPair's check.
        InputValidator.addCheck(content, () -> name.getText().toString().trim().isEmpty() ? "请填写参数名称" : "");
        reference[0] = ViewFactory.showDialog(activity, "附加参数", "参数只用于本张卡片，不会上传", content, "完成", "取消",
                () -> {
                    try {
                        JSONObject target = new JSONObject().put("name", name.getText().toString().trim())
                                .put("type", AdbPair.EXTRA_TYPES[type[0]]).put("value", value.getText().toString());
                        // Edits go into a copy so a rejected entry leaves the working array as it
                        // was.
                        JSONArray next = copyArray(extras[0]);
                        // A new entry is put at the current length, which appends it (with three
                        // entries it lands at index 3); an existing index is overwritten in place.
                        next.put(index < 0 ? next.length() : index, target);
                        JSONObject candidate = new JSONObject(config.toString()).put("extras", next);
                        // Built only to validate the edited values; throws when they are invalid.
                        new AdbPair(cmd.getText().toString(), candidate.toString());
                        extras[0] = next; refresh.run(); return true;
                    } catch (Exception error) { Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show(); return false; }
                });
    }

    /**
     * Copies by serializing and reparsing; null gives an empty array, and any failure is reported
     * with a fixed message.
     */
    static JSONArray copyArray(JSONArray source) {
        try { return source == null ? new JSONArray() : new JSONArray(source.toString()); }
        catch (Exception error) { throw new IllegalArgumentException("附加参数格式不正确"); }
    }
}
