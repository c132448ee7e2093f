package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.car.CarStandIn;
import android.car.VehiclePropertyIds;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;

import com.ecarx.cp.CpSshStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** 广场 → 实验区: the lab page works over root SSH with the CP stand-in, which holds the car's lock sound. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = CarStandIn.class)
public class LabPageTest {
    /** 锁车提示 · 普通版, played by outdoor-audioplay.service. */
    private static final int LOCK = 0;
    private final Application app = RuntimeEnvironment.getApplication();
    /** The CP's own lock sound: 0.1 s of silence, 48 kHz mono. */
    private final byte[] original = AudioImporter.wrapPcmAsWav(new byte[9600], 1);
    private CpSshStandIn cp;
    private Activity lab;

    @Before public void start() throws Exception {
        cp = new CpSshStandIn("", Map.of(SoundCatalog.soundPaths[LOCK], original), Set.of("outdoor-audioplay.service"));
        System.setProperty("jiplus.cp.ssh", cp.endpoint());
    }

    @After public void stop() throws Exception {
        System.clearProperty("jiplus.cp.ssh");
        cp.close();
    }

    private SharedPreferences prefs() { return LabSoundRecoveryService.getExperimentPrefs(app); }

    private String prefix() { return LabSoundRecoveryService.buildPrefixKey(CarModels.getCurrent().id); }

    private PresetLibrary library() throws Exception { return new PresetLibrary(app, CarModels.getCurrent().id); }

    /** 广场 → 实验区, then 确认 CP 身份 with the stand-in's host key checked and accepted. */
    private void openLabAndConfirmCp() throws Exception {
        MainActivity main = (MainActivity) Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        main.showPage("plaza");
        ShadowLooper.idleMainLooper();
        click(main, "实验区");
        lab = Robolectric.buildActivity(ExperimentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        click(lab, "确认 CP 身份");
        await(lab, "请核对 CP 主机指纹：SHA256:" + cp.fingerprint());
        click(lab, "确定");
        await(lab, "CP 身份已确认");
    }

    /** The view showing this text, waited for while the page's work runs over SSH (up to 8 s, the looper's clock going on). */
    private android.view.View await(Activity activity, String text) {
        Views.await(text, () -> {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            return Views.find(activity, text) != null;
        });
        return Views.find(activity, text);
    }

    /** 预设 → 日常: the list hands over to the preset's choice (the list closes once that has been shown a moment). */
    private void openPreset() {
        click(Views.clickable(await(lab, "日常")));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** The system picker hands the page this file. */
    private void pick(File file) {
        Intent request = shadowOf(lab).getNextStartedActivityForResult().intent;
        shadowOf(lab).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private EditText field() { return Views.find(Views.windows(lab).get(0), EditText.class); }

    /** 车辆声音 → 锁车提示: a WAV from the system picker as its replacement at this gain, 保存规则. */
    private byte[] saveLockRule(int gain) throws Exception {
        byte[] tone = new byte[9600];
        for (int i = 0; i < tone.length; i += 2) tone[i + 1] = (byte) (i % 64 < 32 ? 40 : -40);
        byte[] wav = AudioImporter.wrapPcmAsWav(tone, 1);
        File file = new File(app.getCacheDir(), "horn.wav");
        Files.write(file.toPath(), wav);
        click(lab, "车辆声音");
        click(lab, SoundCatalog.soundTitles[LOCK]);
        await(lab, "选择音频文件");
        click(lab, "选择音频文件");
        pick(file);
        await(lab, "替换音频：已选择");
        field().setText(String.valueOf(gain));
        click(lab, "保存规则");
        await(lab, "规则已保存");
        return wav;
    }

    @Test public void addressIsCheckedAndTheCpHostKeyConfirmed() throws Exception {
        openLabAndConfirmCp();
        assertEquals(cp.fingerprint(), prefs().getString(prefix() + "cp.198.18.44.2.pin", ""));
        // A public address is refused; a private one is kept (its host key is confirmed per address).
        click(lab, "CP 地址 · 198.18.44.2");
        field().setText("8.8.8.8");
        click(lab, "确定");
        assertNotNull(await(lab, "仅支持车内私有 IPv4 地址"));
        assertEquals("198.18.44.2", prefs().getString(prefix() + "address", "198.18.44.2"));
        field().setText("10.0.0.2");
        click(lab, "确定");
        assertEquals("10.0.0.2", prefs().getString(prefix() + "address", ""));
        click(lab, "核对任务");
        await(lab, "请核对 CP 主机指纹：SHA256:" + cp.fingerprint());
    }

    @Test public void statusReadsOffOnceAutoRestoreIsSwitchedOff() throws Exception {
        openLabAndConfirmCp();
        click(lab, "唤醒后自动恢复声音配置");
        // The service the page started stores its status: the licence gate keeps it waiting.
        Start.startRequestedServices(app);
        Views.await("the service's status", () -> prefs().contains(prefix() + "autoStatus"));
        assertEquals("等待用户解锁、车机唤醒及吉+授权", prefs().getString(prefix() + "autoStatus", ""));
        click(lab, "唤醒后自动恢复声音配置");
        assertNotNull(Views.find(lab, "自动恢复未开启"));
        // The host ends the service the page stopped.
        Start.SERVICES.get(LabSoundRecoveryService.class.getName()).destroy();
    }

    @Test public void ruleWithImportedWavAndGainGoesIntoPresetsThatExportAndImport() throws Exception {
        openLabAndConfirmCp();
        byte[] wav = saveLockRule(150);
        org.json.JSONObject rule = library().findRule(LOCK);
        assertEquals(150, rule.getInt("gain"));
        assertEquals(WavTrack.sha256Hex(wav), rule.getString("source"));
        assertEquals(WavTrack.sha256Hex(original), rule.getString("baseline"));
        click(lab, "关闭");

        click(lab, "保存预设");
        field().setText("日常");
        click(lab, "保存");
        await(lab, "预设已保存");
        click(lab, "车辆声音");
        click(lab, SoundCatalog.soundTitles[LOCK]);
        click(Views.clickable(await(lab, "删除规则")));
        await(lab, "规则已删除");
        assertEquals(0, library().getRules().length());
        click(lab, "关闭");
        click(lab, "预设");
        openPreset();
        click(lab, "载入");
        await(lab, "预设已载入");
        assertEquals(150, library().findRule(LOCK).getInt("gain"));

        File zip = new File(app.getCacheDir(), "presets.zip");
        click(lab, "导出预设");
        pick(zip);
        await(lab, "预设已导出");
        click(lab, "预设");
        openPreset();
        click(lab, "删除");
        await(lab, "预设已删除");
        assertEquals(0, library().loadManifest().getJSONArray("presets").length());
        click(lab, "导入预设");
        pick(zip);
        await(lab, "预设已导入");
        assertEquals("日常", library().loadManifest().getJSONArray("presets").getJSONObject(0).getString("name"));
    }

    @Test public void appliedRuleChangesTheCpSoundBehindTheLicenceGate() throws Exception {
        openLabAndConfirmCp();
        saveLockRule(80);
        click(lab, "关闭");
        click(lab, "核对任务");
        await(lab, "无待核对任务");
        CarStandIn.setProperty(VehiclePropertyIds.GEAR_SELECTION, 0, 4);
        CarStandIn.setProperty(VehiclePropertyIds.PERF_VEHICLE_SPEED, 0, 0f);
        click(lab, "立即应用");
        // The applier's licence check refuses from the start.
        await(lab, "车型或授权状态已变化");

        // Behind the gate: what applyRules does after the check, with the page's CP and rule.
        String profile = prefix() + "cp.198.18.44.2";
        byte[] target;
        try (RootSshSession session = new RootSshSession("198.18.44.2", "", cp.fingerprint())) {
            SoundRuleApplier applier = new SoundRuleApplier(app, session, prefs(), profile);
            SoundRuleApplier.SoundState state = applier.readSoundState(LOCK);
            target = library().renderRule(library().findRule(LOCK), state.bytes);
            String hash = WavTrack.sha256Hex(target), job = UUID.randomUUID().toString();
            String dir = "/run/jiplus-sounds/jobs/" + job;
            session.execForText("mkdir -p /run/jiplus-sounds/blobs " + dir);
            session.execCommand("cat > /run/jiplus-sounds/blobs/" + hash + ".wav", target, 1024);
            session.execCommand("cat > " + dir + "/apply.sh", SoundJobScript.singleScript(LOCK, job, state.bootId,
                    state.currentHash, WavTrack.sha256Hex(state.bytes), hash, "").getBytes(StandardCharsets.UTF_8), 1024);
            SoundRuleApplier.checkReady(app);
            prefs().edit().putString(profile + ".job", job).putString(profile + ".boot", state.bootId)
                    .putString(profile + ".expectedList", "[{\"index\":" + LOCK + ",\"hash\":\"" + hash + "\"}]").commit();
            session.execForText("trap '' HUP; nohup /bin/sh " + dir + "/apply.sh > " + dir + "/log 2>&1 < /dev/null &");
        }
        // 核对任务 on the page reads the job's result and checks the live sound.
        for (int round = 0; round < 40 && Views.find(lab, "VERIFIED") == null; round++) {
            click(lab, "核对任务");
            Views.await("the check", () -> Views.find(lab, "…") == null);
            Thread.sleep(100);
        }
        assertNotNull(Views.find(lab, "VERIFIED"));
        assertArrayEquals(target, cp.read(SoundCatalog.soundPaths[LOCK]));
    }

    /** A sound job whose state folder is a link stops before root writes anything through it. */
    @Test public void aSoundJobWritesNothingThroughALinkedStateFolder() throws Exception {
        try (RootSshSession session = new RootSshSession("198.18.44.2", "", cp.fingerprint())) {
            String hash = WavTrack.sha256Hex(original), job = UUID.randomUUID().toString(), dir = "/run/jiplus-sounds/jobs/" + job;
            String boot = session.execForText("cat /proc/sys/kernel/random/boot_id").trim();
            session.execForText("mkdir -p /run/elsewhere " + dir + "; ln -s /run/elsewhere /run/jiplus-sounds/state");
            session.execCommand("cat > " + dir + "/apply.sh", SoundJobScript.singleScript(LOCK, job, boot, hash, hash, "", "")
                    .getBytes(StandardCharsets.UTF_8), 1024);
            assertEquals("FAILED_RESTORED\n", session.execForText("/bin/sh " + dir + "/apply.sh; cat " + dir + "/result; ls /run/elsewhere"));
        }
    }
}
