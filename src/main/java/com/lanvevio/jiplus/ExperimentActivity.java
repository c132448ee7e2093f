/*
 * Builds a scrollable page of buttons for replacing and restoring the car's sounds on the CP, and
 * keeps its settings in the experiment prefs under a prefix derived from the chosen car: the CP
 * address, a host key pin per address, and the auto-restore flag. Each remote action opens a
 * RootSshSession with the pinned key, reads sound states through SoundRuleApplier, and writes
 * through it with an eligibility check, while rules and presets live in PresetLibrary. Blocking
 * work runs on one worker thread and reports back through runOnUiThread to the result line. The
 * switch starts or stops LabSoundRecoveryService, and the status line shows the text that service
 * leaves in the prefs.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The lab page for the car's sound experiment, with the prefs file and keys LabSoundRecoveryService
 * reads: the CP address and its confirmed host key, the job check, the car's sounds and their
 * rules, presets, and the automatic restore. Work runs on a background thread; its result is shown
 * in the page's result line.
 */
public final class ExperimentActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell the three
     * document pickers apart.
     */
    private static final int PICK_AUDIO = 1, EXPORT_PRESETS = 2, IMPORT_PRESETS = 3;
    /**
     * One thread runs tasks one at a time in the order submitted, so a save followed quickly by an
     * apply runs in that order rather than overlapping.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TextView status;
    private TextView result;
    private TextView addressButton;
    private SharedPreferences prefs;
    /**
     * Read once in onCreate; stillEligible compares the current car against this value at write
     * time.
     */
    private String car;
    private String prefix;
    /** The replacement picked for the sound whose dialog is open (null: none). */
    private byte[] replacement;
    /**
     * Label inside the most recent sound dialog; it stays null until a dialog has been shown,
     * which onActivityResult checks before updating it.
     */
    private TextView replacementLabel;

    /** The experiment needs a chosen car model; its keys are saved per car and system build. */
    static boolean isSupportedCar(String car) {
        return CarModels.isValidId(car);
    }

    /**
     * Like Callable, but the returned string is what the result line shows.
     */
    private interface Work { String run() throws Exception; }

    /** Runs the work on the page's thread and shows what it returns, or its failure. */
    private void runInBackground(Work work) {
        result.setText("…");
        worker.execute(() -> {
            String text;
            try {
                text = work.run();
            } catch (Exception e) {
                // Some exceptions carry no message, so the exception's toString is shown instead
                // and the line never ends up saying null.
                text = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            final String shown = text;
            // Views may only be touched on the UI thread, so the text is posted back to it.
            runOnUiThread(() -> result.setText(shown));
        });
    }

    /**
     * Falls back to the built-in default until the user saves an address for this car.
     */
    private String address() { return prefs.getString(prefix + "address", "198.18.44.2"); }

    /**
     * The address is part of the key, so a pin confirmed for one address is not used for another;
     * for example prefix + "cp.198.18.44.2" + ".pin".
     */
    private String profile() { return prefix + "cp." + address(); }

    private RootSshSession connect() throws Exception {
        // The pin is read at connect time, so a newly confirmed key takes effect on the next
        // connection.
        return new RootSshSession(address(), "", prefs.getString(profile() + ".pin", ""));
    }

    /** The applier's own check before writing: the same car and the same confirmed CP. */
    private java.util.function.BooleanSupplier stillEligible(String pin) {
        // Evaluated when the applier calls it, not when it is built: it fails if the current car
        // is no longer the one the page opened with, or if the stored pin has changed since the
        // caller read it before connecting.
        return () -> car.equals(CarModels.getCurrent().id)
                && pin.equals(prefs.getString(profile() + ".pin", ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the prefix depends on the car, and address() and refreshStatus need both
        // the prefix and prefs.
        car = CarModels.getCurrent().id;
        prefix = LabSoundRecoveryService.buildPrefixKey(car);
        prefs = LabSoundRecoveryService.getExperimentPrefs(this);
        LinearLayout column = ViewFactory.createColumn(this);
        column.addView(ViewFactory.createBodyText(this, "车辆提示音恢复"));
        status = ViewFactory.createBodyText(this, "");
        column.addView(status);
        result = ViewFactory.createSecondaryText(this, "");
        column.addView(result);
        addressButton = ViewFactory.createButton(this, "CP 地址 · " + address(), false);
        addressButton.setOnClickListener(v -> editAddress());
        column.addView(addressButton);
        addButton(column, "扫描 CP", this::scanAddress);
        addButton(column, "确认 CP 身份", this::confirmIdentity);
        // try-with-resources closes the session once the job status has been read, whether or not
        // the query throws.
        addButton(column, "核对任务", () -> runInBackground(() -> {
            try (RootSshSession session = connect()) {
                return new SoundRuleApplier(this, session, prefs, profile()).queryJobStatus();
            }
        }));
        addButton(column, "车辆声音", this::pickSound);
        addButton(column, "立即应用", this::applyAllRules);
        addButton(column, "保存预设", this::savePreset);
        addButton(column, "预设", this::pickPreset);
        // The system document picker asks where to write; the chosen location comes back in
        // onActivityResult as EXPORT_PRESETS.
        addButton(column, "导出预设", () -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, "jiplus-sound-presets.zip"), EXPORT_PRESETS));
        addButton(column, "导入预设", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT_PRESETS));
        Switch auto = ViewFactory.createCardSwitch(this, "唤醒后自动恢复声音配置",
                prefs.getBoolean(prefix + "auto", false));
        // Without a chosen car the switch shows its saved state but cannot be changed.
        auto.setEnabled(isSupportedCar(car));
        auto.setOnCheckedChangeListener((view, checked) -> {
            // Removing the old autoStatus makes refreshStatus fall back to the default text for
            // the new setting instead of a stale message from the service.
            prefs.edit().putBoolean(prefix + "auto", checked).remove(prefix + "autoStatus").apply();
            // apply() updates the in-memory prefs at once, so the service sees the flag that was
            // just set to true.
            if (checked) LabSoundRecoveryService.startIfAutoEnabled(this);
            else stopService(new android.content.Intent(this, LabSoundRecoveryService.class));
            refreshStatus(prefs, prefix, car);
        });
        column.addView(auto);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
        // Shows the status before any work has run.
        refreshStatus(prefs, prefix, car);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service's autoStatus may have changed while the page was away.
        refreshStatus(prefs, prefix, car);
    }

    @Override
    protected void onDestroy() {
        // shutdown stops new tasks, but tasks already queued still run.
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Static, so it takes the context from the column; it is used for both the page and the sound
     * dialog's content.
     */
    private static void addButton(LinearLayout column, String text, Runnable action) {
        TextView button = ViewFactory.createButton(column.getContext(), text, false);
        button.setOnClickListener(v -> action.run());
        column.addView(button);
    }

    private void editAddress() {
        EditText field = ViewFactory.createTextField(this, "198.18.44.2");
        field.setText(address());
        AppDialogs.showFormDialog(this, "CP 地址", null, field, "确定", "取消", () -> {
            String typed = field.getText().toString().trim();
            // Only private IPv4 addresses are accepted; on rejection the error appears on the
            // field and in the result line, and nothing is saved.
            if (!RootSshSession.isPrivateIPv4(typed)) {
                field.setError("仅支持车内私有 IPv4 地址");
                result.setText("仅支持车内私有 IPv4 地址");
                return false;
            }
            setAddress(typed);
            return true;
        }, null);
    }

    private void setAddress(String address) {
        prefs.edit().putString(prefix + "address", address).apply();
        addressButton.setText("CP 地址 · " + address);
    }

    private void scanAddress() {
        result.setText("…");
        // The address is read on the UI thread before the scan is handed to the worker.
        String current = address();
        worker.execute(() -> {
            List<String> hosts;
            try {
                hosts = SshHostScanner.scanLanHosts(current);
            } catch (Exception e) {
                // A failed scan is treated the same as finding no hosts, so the user sees the
                // not-found message instead of an error.
                hosts = new ArrayList<>();
            }
            final String[] found = hosts.toArray(new String[0]);
            runOnUiThread(() -> {
                result.setText("");
                // Picking a host saves it through setAddress, which also updates the address
                // button.
                if (found.length == 0) result.setText("未找到 CP SSH 主机");
                else AppDialogs.showChoiceDialog(this, "扫描 CP", null, found, null, null, null,
                        index -> setAddress(found[index]));
            });
        });
    }

    /**
     * Connects with the stored host key; a key that is not the stored one is shown for the user to
     * check, and on yes stored as the CP's pin and connected again (root Linux check).
     */
    private void confirmIdentity() {
        result.setText("…");
        final String address = address();
        worker.execute(() -> {
            // Succeeds only when the CP's key matches the stored pin; a mismatch arrives as
            // HostKeyMismatchException carrying the key it saw.
            try (RootSshSession ignored = connect()) {
                runOnUiThread(() -> result.setText("CP 身份已确认"));
            } catch (RootSshSession.HostKeyMismatchException e) {
                runOnUiThread(() -> {
                    result.setText(e.getMessage());
                    AppDialogs.showConfirmDialog(this, "确认 CP 身份", address, e.getMessage(), "确定", "取消", false,
                            () -> runInBackground(() -> {
                                // Stored under the address captured when the check began, not
                                // under the current address, and written with commit so the pin is
                                // on disk before the second connection verifies it.
                                prefs.edit().putString(prefix + "cp." + address + ".pin", e.fingerprint).commit();
                                try (RootSshSession ignored = new RootSshSession(address, "", e.fingerprint)) {
                                    return "CP 身份已确认";
                                }
                            }));
                });
            } catch (Exception e) {
                // Any other failure, such as a network error, only shows its message and stores
                // nothing.
                runOnUiThread(() -> result.setText(e.getMessage()));
            }
        });
    }

    /** The catalog's playable sounds; a tap reads the sound from the CP and opens its rule. */
    private void pickSound() {
        // indexes maps dialog rows to catalog positions; if only entries 0, 2 and 5 are playable,
        // tapping the second row selects catalog index 2.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < SoundCatalog.soundPaths.length; i++) if (SoundCatalog.isPlayable(i)) indexes.add(i);
        String[] titles = new String[indexes.size()];
        String[] categories = new String[indexes.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = SoundCatalog.soundTitles[indexes.get(i)];
            categories[i] = SoundCatalog.soundCategories[indexes.get(i)];
        }
        AppDialogs.showChoiceDialog(this, "车辆声音", null, titles, categories, null, null, which -> {
            int index = indexes.get(which);
            result.setText("…");
            worker.execute(() -> {
                try (RootSshSession session = connect()) {
                    // The sound state and the saved rule are both loaded off the UI thread before
                    // the dialog opens with them.
                    SoundRuleApplier.SoundState state = new SoundRuleApplier(this, session, prefs, profile()).readSoundState(index);
                    JSONObject rule = new PresetLibrary(this, car).findRule(index);
                    runOnUiThread(() -> {
                        result.setText("");
                        showSound(state, rule);
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> result.setText(e.getMessage()));
                }
            });
        });
    }

    private void showSound(SoundRuleApplier.SoundState state, JSONObject rule) {
        // Cleared so that a file picked for an earlier sound is not saved with this one.
        replacement = null;
        LinearLayout content = ViewFactory.createColumn(this);
        replacementLabel = ViewFactory.createSecondaryText(this, "替换音频：无");
        content.addView(replacementLabel);
        addButton(content, "选择音频文件", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), PICK_AUDIO));
        addButton(content, "不替换", () -> {
            replacement = null;
            replacementLabel.setText("替换音频：无");
        });
        EditText gain = ViewFactory.createTextField(this, "0–200");
        gain.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Starts from the saved gain, or 100 when there is no rule.
        gain.setText(String.valueOf(rule == null ? 100 : rule.optInt("gain", 100)));
        content.addView(gain);
        addButton(content, "保存规则", () -> {
            // The replacement and the typed gain are read at tap time, so a file picked afterwards
            // does not change a save that is already queued; an empty field saves 100.
            byte[] generated = replacement;
            String typed = gain.getText().toString();
            runInBackground(() -> {
                // PresetLibrary refuses a gain outside 0–200 (声音规则无效).
                new PresetLibrary(this, car).saveRule(state, generated, typed.isEmpty() ? 100 : Integer.parseInt(typed));
                return "规则已保存";
            });
        });
        addButton(content, "删除规则", () -> runInBackground(() -> {
            // Removes the rule by catalog index, so it works whether or not a rule was saved.
            new PresetLibrary(this, car).removeRule(state.index);
            return "规则已删除";
        }));
        addButton(content, "立即应用", () -> applySound(state.index, true));
        addButton(content, "恢复原声", () -> applySound(state.index, false));
        AppDialogs.showFormDialog(this, SoundCatalog.soundTitles[state.index], SoundCatalog.soundPaths[state.index],
                content, null, "关闭", null, null);
    }

    /** Applies this sound's saved rule, or its original, through the applier (which checks P gear itself). */
    private void applySound(int index, boolean withRule) {
        runInBackground(() -> {
            // Read before connecting, so stillEligible compares against the pin this session was
            // opened with.
            String pin = prefs.getString(profile() + ".pin", "");
            try (RootSshSession session = connect()) {
                SoundRuleApplier applier = new SoundRuleApplier(this, session, prefs, profile());
                SoundRuleApplier.SoundState state = applier.readSoundState(index);
                byte[] target = null;
                if (withRule) {
                    PresetLibrary library = new PresetLibrary(this, car);
                    JSONObject rule = library.findRule(index);
                    // With no saved rule nothing is written; the try still closes the session.
                    if (rule == null) return "没有声音规则，等待保存配置";
                    // The rule is rendered against the bytes just read from the CP; when withRule
                    // is false the target stays null.
                    target = library.renderRule(rule, state.bytes);
                }
                return applier.applySingle(state, target, stillEligible(pin));
            }
        });
    }

    /** Every saved rule at once, as the automatic restore applies them. */
    private void applyAllRules() {
        runInBackground(() -> {
            String pin = prefs.getString(profile() + ".pin", "");
            PresetLibrary library = new PresetLibrary(this, car);
            JSONArray rules = library.getRules();
            // Returns before connecting when there is nothing to apply.
            if (rules.length() == 0) return "没有声音规则，等待保存配置";
            try (RootSshSession session = connect()) {
                SoundRuleApplier applier = new SoundRuleApplier(this, session, prefs, profile());
                List<SoundRuleApplier.SoundState> states = new ArrayList<>();
                List<byte[]> targets = new ArrayList<>();
                // states and targets are parallel lists in rule order; a failed read or render
                // throws before applyAll, so nothing is written.
                for (int i = 0; i < rules.length(); i++) {
                    SoundRuleApplier.SoundState state = applier.readSoundState(rules.getJSONObject(i).getInt("index"));
                    states.add(state);
                    targets.add(library.renderRule(rules.getJSONObject(i), state.bytes));
                }
                return applier.applyAll(states, targets, stillEligible(pin));
            }
        });
    }

    private void savePreset() {
        EditText name = ViewFactory.createTextField(this, "预设名称");
        AppDialogs.showFormDialog(this, "保存预设", null, name, "保存", "取消", () -> {
            // The name is read before the work is queued, and the dialog handler returns true
            // without waiting for the save.
            String typed = name.getText().toString();
            runInBackground(() -> {
                new PresetLibrary(this, car).savePreset(typed);
                return "预设已保存";
            });
            return true;
        }, null);
    }

    /** The saved presets; a tap loads or deletes one. */
    private void pickPreset() {
        worker.execute(() -> {
            String[] names;
            try {
                // A manifest that is missing or unreadable shows an empty list rather than an
                // error.
                JSONArray presets = new PresetLibrary(this, car).loadManifest().getJSONArray("presets");
                names = new String[presets.length()];
                for (int i = 0; i < names.length; i++) names[i] = presets.getJSONObject(i).getString("name");
            } catch (Exception e) {
                names = new String[0];
            }
            final String[] shown = names;
            runOnUiThread(() -> AppDialogs.showChoiceDialog(this, "预设", null, shown, null, null, null,
                    position -> AppDialogs.showChoiceDialog(this, shown[position], null,
                            new String[]{"载入", "删除"}, null, null, null, action -> runInBackground(() -> {
                                // The position indexes the manifest's presets array; action 1
                                // deletes and action 0 loads.
                                new PresetLibrary(this, car).updatePreset(position, action == 1);
                                return action == 1 ? "预设已删除" : "预设已载入";
                            }))));
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled pickers and results with no document.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        android.net.Uri uri = data.getData();
        if (requestCode == PICK_AUDIO) {
            runInBackground(() -> {
                // Decoding runs on the worker; the bytes are assigned on the UI thread, the same
                // thread that reads replacement when a rule is saved.
                byte[] decoded = AudioImporter.decodeAudioUri(this, uri);
                runOnUiThread(() -> {
                    replacement = decoded;
                    if (replacementLabel != null) replacementLabel.setText("替换音频：已选择");
                });
                return "替换音频：已选择";
            });
        } else if (requestCode == EXPORT_PRESETS) {
            runInBackground(() -> {
                // try-with-resources closes the output even when the export throws, and the
                // message then appears in the result line.
                try (java.io.OutputStream output = getContentResolver().openOutputStream(uri)) {
                    new PresetLibrary(this, car).exportPresets(output);
                }
                return "预设已导出";
            });
        } else if (requestCode == IMPORT_PRESETS) {
            runInBackground(() -> {
                try (java.io.InputStream input = getContentResolver().openInputStream(uri)) {
                    new PresetLibrary(this, car).importPresets(input);
                }
                return "预设已导入";
            });
        }
    }

    private void refreshStatus(SharedPreferences prefs, String prefix, String car) {
        // Status order: no chosen car comes first; otherwise the service's last autoStatus, or,
        // when it has none, a default that depends on the auto flag.
        status.setText(!isSupportedCar(car) ? "请先选择车型"
                : prefs.getString(prefix + "autoStatus", prefs.getBoolean(prefix + "auto", false)
                        ? "等待车机唤醒" : "自动恢复未开启"));
    }
}
