package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.widget.SeekBar;

import com.like.say.SayPcmStandIn;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * From the start: cabin clips stopped by each of the three stops, Say clips
 * on knob keys played at their volume, and a deferred label after a 提示与播报 save. Playing a clip
 * needs the licence; the tests drive what runs once the checks have passed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class AudioStopAndSayTest {
    private static final String KNOB = "AA:BB:CC:DD:EE:36";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @After public void forgetTheCar() {
        CarModels.applyCurrent(null, false);
    }

    private void click(String text) {
        Views.click(activity, text);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits in real time, running the main looper without moving its clock, until done holds (up to
     * 10 s): the unlicensed service stops outside audio every 10 s of its clock.
     */
    private static void until(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out: " + what, done.getAsBoolean());
    }

    /** Audio files in the head unit's shared storage, where the app's audio browser lists them. */
    private static void putWavs(String... names) throws Exception {
        for (String name : names) Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), SoundLibraryTest.wav());
    }

    /** The feature controller's player, as its run reaches it once the licence checks passed. */
    private OutsideAudioController player() throws Exception {
        Field speak = CarFeatureController.class.getDeclaredField("speakService");
        speak.setAccessible(true);
        return (OutsideAudioController) speak.get(activity.knobService.commandExecutor);
    }

    /** The title of the app's ongoing audio notification, "" once it is gone. */
    private String playerStatus() {
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2026);
        return shown == null ? "" : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private FunctionCatalog.Binding function(String title) {
        for (FunctionCatalog.Binding b : activity.functionStore.allBindings()) if (title.equals(b.title)) return b;
        throw new AssertionError("no function " + title);
    }

    private void manage(String title) {
        activity.showPage("functions");
        ShadowLooper.idleMainLooper();
        click("管理 " + activity.getItemName(function(title)));
    }

    /** 设置 → 音频与车外喊话, then this entry of the list. */
    private void audioCenter(String entry) {
        activity.showPage("settings");
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.settings_audio).performClick();
        ShadowLooper.idleMainLooper();
        click(entry);
    }

    /** Two 30 s cabin clips, each stopped mid-play by each of the three stops. */
    @Test public void twoCabinClipsAreStoppedByEachOfTheThreeStops() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30_000, 0));
        putWavs("chime.wav", "bell.wav");
        activity = (MainActivity) Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        // 车内播放音频 → the file → 20% 低音量试听 → 听到了 → 保存功能, for each clip.
        for (String file : new String[]{"chime.wav", "bell.wav"}) {
            audioCenter("车内播放音频");
            Views.clickShown(activity, "音频 · " + file);
            Views.clickShown(activity, "20% 低音量试听");
            Views.clickShown(activity, "听到了，已确认实际出声位置");
            click("保存功能");
        }
        List<java.util.function.Consumer<String>> stops = List.of(
                clip -> audioCenter("立即停止所有音频"),
                clip -> { manage(clip); click("车内音频设置"); click("立即停止所有音频"); },
                clip -> { manage("停止所有音频"); click("立即执行"); });
        for (String clip : new String[]{"车内：chime.wav", "车内：bell.wav"}) {
            for (int i = 0; i < stops.size(); i++) {
                String which = clip + " stopped by stop " + (i + 1);
                // Playing the clip (立即播放, or a key) needs the licence; behind the checks the controller plays it in the cabin.
                player().playCabin(function(clip).id, "");
                until(clip + " playing", () -> playerStatus().startsWith("吉+ · 正在播放车内音频"));
                stops.get(i).accept(clip);
                until(which, () -> playerStatus().isEmpty());
            }
        }
    }

    /** The head unit's decoder for a WAV file the app opens: its 48 kHz mono samples after the header. */
    private static void decodeWavFiles() throws Exception {
        Field fd = FileDescriptor.class.getDeclaredField("fd");
        fd.setAccessible(true);
        DataSource.setFileDescriptorTransform((descriptor, offset) -> {
            try {
                Path path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd.getInt(descriptor)));
                byte[] wav = Files.readAllBytes(path);
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(path.toString()),
                        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 48_000, 1), Arrays.copyOfRange(wav, 44, wav.length));
                return path.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Say on the head unit, whose local PCM receiver the stand-in is. */
    private void installSay() {
        PackageInfo say = new PackageInfo();
        say.packageName = "com.like.say";
        say.applicationInfo = new ApplicationInfo();
        say.applicationInfo.packageName = say.packageName;
        say.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(say);
    }

    /** Two Say clips at 75% and 45% on the knob's 单击 and 双击 send their frames at their volume. */
    @Test public void twoSayClipsOnKnobKeysSendTheirFramesAtTheirVolume() throws Exception {
        decodeWavFiles();
        installSay();
        putWavs("horn.wav", "bell.wav");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new KnobBleStandIn(KNOB, "ZEEKR_knob", 70).click();
        activity = Start.launchAndAddKnob();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        String[][] clips = {{"horn.wav", "75", "click", "单击"}, {"bell.wav", "45", "double", "双击"}};
        try (SayPcmStandIn say = new SayPcmStandIn(PcmStreamClient.DEFAULT_PORT)) {
            for (String[] clip : clips) {
                // 车外播放音频 → the file → 通过 Say 车外播放: the 20% preview goes to Say, then 只在车外听到 → the volume → 保存功能.
                audioCenter("车外播放音频");
                Views.clickShown(activity, "音频 · " + clip[0]);
                int before = say.frames();
                until("the route choice", () -> find(activity, "通过 Say 车外播放") != null);
                Views.click(activity, "通过 Say 车外播放");
                until("the preview on Say", () -> find(activity, "确认车外出声") != null);
                assertTrue(say.awaitFrames(before + 10, 2000));
                click("只在车外听到");
                find(Views.windows(activity).get(0), SeekBar.class).setProgress(Integer.parseInt(clip[1]));
                click("保存功能");
                // 功能中心 → the clip → 绑定到设备 → the knob → 手势直达 → the gesture → 保存绑定.
                manage("车外：" + clip[0]);
                click("绑定到设备");
                click("绑定到设备操作");
                click(activity.getDeviceLabel(KNOB));
                click("手势直达");
                click(clip[3]);
                click("保存绑定");
                // The first binding also switches the knob to 手势直达, which asks once more.
                if (find(activity, "确认保存绑定") != null) click("保存绑定");
                assertEquals("已绑定：" + clip[3] + " → 车外：" + clip[0], ShadowToast.getTextOfLatestToast());
            }
            // The files' samples, after their 44-byte header.
            short[] source = new short[4800];
            java.nio.ByteBuffer.wrap(SoundLibraryTest.wav(), 44, 9600).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(source);
            ActionConfig keys = activity.settings.getDeviceOperation(KNOB);
            for (String[] clip : clips) {
                // The key's function, as the knob's direct gesture reads it; the press itself runs only
                // behind the licence checks, where the controller plays the function's audio.
                String target = keys.directSet(CarModels.getCurrent().id, ActionUtil.buttonGroup(clip[2])).findSet("").getTarget(clip[2]);
                FunctionCatalog.Binding bound = activity.functionStore.findBinding(target);
                assertEquals("车外：" + clip[0], bound.title);
                int from = say.samples().length;
                player().play(bound.id, "");
                until(clip[0] + " on Say", () -> say.samples().length >= from + source.length);
                short[] expected = new short[source.length];
                float gain = Integer.parseInt(clip[1]) / 100f;
                for (int i = 0; i < source.length; i++) expected[i] = (short) Math.round(source[i] * gain);
                assertArrayEquals(expected, Arrays.copyOfRange(say.samples(), from, from + source.length));
            }
        }
    }

    /** After a 提示与播报 save, a button (立即执行, operation hints on) shows its label on the selector. */
    @Test public void aButtonShowsItsLabelAfterAVoiceSettingsSave() throws Exception {
        activity = (MainActivity) Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        activity.showPage("functions");
        ShadowLooper.idleMainLooper();
        // An ADB card and its ⋮ → 提示与播报 → 保存.
        click("＋ 添加功能");
        click("新增 ADB 指令卡片");
        List<android.widget.EditText> fields = AdbCardsAndUpdateTest.fields(AdbCardsAndUpdateTest.windowWith(activity, "保存卡片"));
        fields.get(0).setText("问候");
        fields.get(1).setText("echo hi");
        click("保存卡片");
        manage("问候");
        click("提示与播报");
        click("保存");
        assertEquals("提示与播报已保存", ShadowToast.getTextOfLatestToast());
        // ＋ 添加功能 → Say 后台喊话, then ⋮ → 立即执行 on 停止喊话, which runs without a licence.
        click("＋ 添加功能");
        click("Say 后台喊话");
        for (FunctionCatalog.Binding b : activity.functionStore.visibleBindings()) {
            if (BroadcastPolicy.isBackgroundStop(b.action)) click("管理 " + activity.getItemName(b));
        }
        click("立即执行");
        assertEquals("请安装支持广播控制的 Say，并打开 Say 完成授权", EntryKeyTest.selector(activity).getTitle());
    }
}
