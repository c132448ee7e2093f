/*
 * Reads and steps the head unit's media volume. When the volume group key has a value in system
 * settings, adjustVolume turns the setting into an absolute target and offers it to several write
 * paths in a fixed order, stopping at the first that succeeds. Without the key it steps the
 * standard music stream relative to its own range. The setting can lag behind a write, so the last
 * written target is remembered for a short window, and both repeated steps and range reads build
 * on it. Connections are made lazily, dropped by disconnect and rebuilt by reset.
 */
package com.lanvevio.jiplus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 车机媒体音量控制：依次尝试 HIDL、EcarxAudioService Binder（code 3）、ECarXAudio 反射、CarAudioManager；
 * 没有车机音量组设置时回退 STREAM_MUSIC。
 */
final class VolumeNotifier {

    /**
     * If this key has a value in any settings table, the class switches to volume-group mode, and
     * that value is parsed as the current group volume.
     */
    private static final String VOLUME_GROUP_KEY = "android.car.VOLUME_GROUP/0";
    private static final String AUDIO_SERVICE_CLASS = "com.ecarx.car.audio.service.EcarxAudioService";
    /**
     * Same value as AudioManager.STREAM_MUSIC; every fallback stream read and write uses it.
     */
    private static final int STREAM_MUSIC = 3;
    private static final String ECARX_SERVICE_NAME = "ecarx_audio_service";
    private static final String ECARX_SERVICE_PACKAGE = "com.ecarx.car.audio.service";

    interface VolumeLogger {
        void log(String line);
    }

    /**
     * transactBinder tries these in this order, each one as the interface token of a separate
     * transaction.
     */
    private static final String[] BINDER_INTERFACES = {
            "ecarx.audio.IEcarxAudio",
            "com.ecarx.car.audio.manager.IEcarxAudio",
    };
    private static final String HIDL_SERVICE_NAME =
            "vendor.ecarx.xma.audiocontrol@1.0::IEcarxAudioControl";

    private static final int FIRST_GROUP = 0;
    /**
     * Bounds of the group volume scale: parseVolume, resolveTarget and adjustVolume clamp to
     * 0..39, and setCarGroupVolume uses 39 when the group reports no maximum of its own.
     */
    private static final int MAX_VOLUME = 39;
    private static final int MIN_VOLUME = 0;
    private static final int HIDL_ADJUST_CODE = 48;

    private final Context context;
    private final VolumeLogger logger;
    /**
     * Main-looper handler passed to the car connection factory and to the reflective manager
     * factory.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ServiceConnection serviceConnection;
    /**
     * Written by the service-connection callbacks, which run on the main thread, and read by
     * transactBinder under the object lock, hence volatile.
     */
    private volatile IBinder binder;
    /**
     * Set before bindService is called, so a failed or throwing bind is not retried until
     * disconnect clears the flag.
     */
    private boolean bound;

    private Object carAudioManager;
    private Object car;

    private Object ecarxAudioManager;
    private Method adjustVolumeMethod;
    /**
     * Records that initReflectiveAudio has already run, even when it found nothing, so a failed
     * lookup is not repeated on every step until reset.
     */
    private boolean reflectionInitialized;

    /**
     * Pending-write state: lastTarget is the last absolute volume written, lastSetVolume the
     * setting value seen before the current burst of steps, lastChangeTime the time of that write,
     * and pendingTarget whether Settings has yet to show it; lastLoggedTarget limits the display
     * log to once per target.
     */
    private int lastTarget = -1;
    private int lastSetVolume = -1;
    private int lastLoggedTarget = -1;
    private long lastChangeTime;
    private boolean pendingTarget;
    private boolean loggedEnvironment;

    VolumeNotifier(Context context, VolumeLogger logger) {
        this.context = context.getApplicationContext();
        this.logger = logger;
        // Binding starts at construction, so the binder may already be connected by the first
        // adjustVolume; until it is, transactBinder looks the service up through ServiceManager.
        bindEcarxService();
    }

    /**
     * Drops the binding, binder and car objects but keeps the reflective manager; clearing bound
     * lets a later bindEcarxService bind again.
     */
    void disconnect() {
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (Throwable ignore) {
            }
            serviceConnection = null;
        }
        binder = null;
        bound = false;
        carAudioManager = null;
        CarFeatureController.disconnectCar(car);
        car = null;
    }

    /**
     * Full teardown and rebind. The reflective manager is dropped too, since initReflectiveAudio
     * may have built it with the old serviceConnection. The environment line is logged again on
     * the next check.
     */
    void reset() {
        disconnect();
        ecarxAudioManager = null;
        adjustVolumeMethod = null;
        reflectionInitialized = false;
        loggedEnvironment = false;
        bindEcarxService();
    }

    /**
     * The mode depends only on whether the key has a value in Global, Secure or System settings,
     * so a value that cannot be parsed still counts as enabled.
     */
    boolean isVolumeGroupEnabled() {
        String volumeGroup = readVolumeSetting();
        boolean enabled = volumeGroup != null;
        if (!loggedEnvironment) {
            loggedEnvironment = true;
            log("媒体音量环境 Settings " + VOLUME_GROUP_KEY + "=" + (volumeGroup == null ? "<不存在>" : volumeGroup));
        }
        return enabled;
    }

    /**
     * Returns the parsed setting, not the pending target, so it can lag a recent write. Null means
     * there is no AudioManager, the stream read failed, or the group setting has no leading
     * number.
     */
    synchronized Integer getVolume() {
        if (!isVolumeGroupEnabled()) {
            AudioManager audio = getAudioManager();
            if (audio == null) {
                return null;
            }
            try {
                return audio.getStreamVolume(STREAM_MUSIC);
            } catch (RuntimeException ignore) {
                return null;
            }
        }
        int volume = parseVolume(readVolumeSetting());
        return volume >= 0 ? volume : null;
    }

    /**
     * Returns {current, max}. In group mode, current is the display value from
     * resolveTargetWithLog, so right after a step it reports the written target while Settings
     * still shows the old value; {0, 0} means no usable AudioManager.
     */
    synchronized int[] getVolumeRange() {
        if (isVolumeGroupEnabled()) {
            int current = parseVolume(readVolumeSetting());
            int display = resolveTargetWithLog(current);
            if (display >= 0) {
                return new int[]{display, MAX_VOLUME};
            }
            return new int[]{0, MAX_VOLUME};
        }

        AudioManager audio = getAudioManager();
        if (audio == null) {
            return new int[]{0, 0};
        }
        try {
            int current = audio.getStreamVolume(STREAM_MUSIC);
            int max = audio.getStreamMaxVolume(STREAM_MUSIC);
            return new int[]{current, max};
        } catch (Throwable t) {
            log("读取普通 Android 媒体音量失败: " + describeError(t));
            return new int[]{0, 0};
        }
    }

    /**
     * A zero delta is treated as a +1 step. In group mode the new value is absolute: the base from
     * resolveTarget plus delta, clamped to 0..39, and each write path receives the same target.
     */
    synchronized boolean adjustVolume(int delta) {
        if (delta == 0) {
            delta = 1;
        }

        if (!isVolumeGroupEnabled()) {
            return setStreamVolumeFallback(delta);
        }

        int current = parseVolume(readVolumeSetting());
        int base = resolveTarget(current);
        int volumeBeforeStep = current;
        // During a burst of steps taken before Settings catches up, the value from before the
        // burst is kept. For example, with Settings at 10 the first step writes 11 and records
        // (11, 10); a second step within 2 s still sees 10, gets base 11, writes 12 and records
        // (12, 10), so the old 10 is still recognised as stale.
        if (pendingTarget && lastTarget >= 0 && base == lastTarget && lastSetVolume >= 0) {
            volumeBeforeStep = lastSetVolume;
        }
        int target = clamp(base + delta, MIN_VOLUME, MAX_VOLUME);

        // A later path is tried only when the previous one returned false, so at most one write is
        // made per step.
        boolean ok = adjustVolumeHidl(target);
        if (!ok) {
            ok = transactBinder(target);
        }
        if (!ok) {
            ok = invokeAdjustVolume(target);
        }
        if (!ok) {
            ok = setCarGroupVolume(target);
        }
        // Only a successful write updates the pending state; when every path fails, the previous
        // target is left as it was.
        if (ok) {
            recordVolume(target, volumeBeforeStep);
            return true;
        }
        log("车机媒体音量调整失败：HIDL、EcarxAudioService Binder、ECarXAudio 反射、CarAudioManager 均不可用");
        return false;
    }

    // Settings 尚未反映刚写入的值时，2 秒内沿用上次写入的目标值
    private int resolveTarget(int current) {
        if (lastTarget >= 0 && pendingTarget) {
            if (current == lastTarget) {
                pendingTarget = false;
                lastSetVolume = current;
                return current;
            }
            long elapsed = System.currentTimeMillis() - lastChangeTime;
            if (current < 0 || current == lastSetVolume || elapsed < 2000) {
                return lastTarget;
            }
            pendingTarget = false;
            lastTarget = current;
            lastSetVolume = current;
            return current;
        }
        return current >= 0 ? clamp(current, MIN_VOLUME, MAX_VOLUME) : (lastTarget >= 0 ? lastTarget : MIN_VOLUME);
    }

    /**
     * Makes the same decisions as resolveTarget, but returns -1 rather than 0 when nothing is
     * known. It also logs the temporarily shown target once per target, using lastLoggedTarget.
     */
    private int resolveTargetWithLog(int current) {
        if (lastTarget >= 0 && pendingTarget) {
            if (current == lastTarget) {
                pendingTarget = false;
                lastSetVolume = current;
                lastLoggedTarget = -1;
                return current;
            }
            long elapsed = System.currentTimeMillis() - lastChangeTime;
            if (current < 0 || current == lastSetVolume || elapsed < 2000) {
                if (lastLoggedTarget != lastTarget) {
                    lastLoggedTarget = lastTarget;
                    String settingDesc = current < 0 ? "无效" : String.valueOf(current);
                    log("媒体音量显示暂用已写入值 " + lastTarget + "（Settings 仍为 " + settingDesc + "）");
                }
                return lastTarget;
            }
            pendingTarget = false;
            lastTarget = current;
            lastSetVolume = current;
            return current;
        }
        return current >= 0 ? clamp(current, MIN_VOLUME, MAX_VOLUME) : (lastTarget >= 0 ? lastTarget : -1);
    }

    /**
     * volumeBeforeChange becomes lastSetVolume, the reading that resolveTarget treats as stale;
     * resetting lastLoggedTarget lets the display log fire again for the new target.
     */
    private void recordVolume(int target, int volumeBeforeChange) {
        lastTarget = target;
        lastChangeTime = System.currentTimeMillis();
        lastSetVolume = volumeBeforeChange;
        pendingTarget = true;
        lastLoggedTarget = -1;
    }

    /**
     * Binds by explicit component with BIND_AUTO_CREATE. The binder arrives later through
     * onServiceConnected, so callers must cope with a null binder until then.
     */
    private void bindEcarxService() {
        if (bound) {
            return;
        }
        bound = true;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder = service;
                log("EcarxAudioService Binder 已连接");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                binder = null;
                log("EcarxAudioService Binder 已断开");
            }
        };
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(ECARX_SERVICE_PACKAGE, AUDIO_SERVICE_CLASS));
            if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                log("绑定 EcarxAudioService 失败");
            }
        } catch (Throwable t) {
            log("绑定 EcarxAudioService 异常: " + describeError(t));
        }
    }

    /**
     * Uses the connected binder, or before connection a ServiceManager lookup by name. Each
     * attempt sends the token, an int 0 and the volume under transaction code 3. readException
     * rethrows any exception the service wrote into the reply, so only a clean reply counts as
     * success.
     */
    private boolean transactBinder(int volume) {
        IBinder targetBinder = binder;
        if (targetBinder == null) {
            targetBinder = getServiceBinder();
        }
        if (targetBinder == null) {
            log("EcarxAudioService Binder 不可用（服务尚未连接）");
            return false;
        }
        // Each interface token is tried in turn; the first transact that the service accepts
        // ends the loop.
        for (String interfaceToken : BINDER_INTERFACES) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(interfaceToken);
                data.writeInt(0);
                data.writeInt(volume);
                // A synchronous call waits for the service, so a rejected interface token is
                // reported through the reply.
                boolean ok = targetBinder.transact(3, data, reply, 0);
                if (!ok) {
                    throw new IllegalStateException("transact 返回 false");
                }
                reply.readException();
                log("EcarxAudioService Binder " + volume + "（" + interfaceToken + "）");
                return true;
            } catch (Throwable t) {
                log("EcarxAudioService Binder " + interfaceToken + " 失败: " + describeError(t));
            } finally {
                // Both parcels are recycled on each pass, after a failure as well.
                data.recycle();
                reply.recycle();
            }
        }
        return false;
    }

    /**
     * ServiceManager is hidden API, so it is reached by reflection; a result that is not an
     * IBinder, null included, gives null.
     */
    private IBinder getServiceBinder() {
        try {
            Object service = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class)
                    .invoke(null, ECARX_SERVICE_NAME);
            if (service instanceof IBinder) {
                return (IBinder) service;
            }
        } catch (Throwable t) {
            log("ServiceManager 获取 EcarxAudioService 失败: " + describeError(t));
        }
        return null;
    }

    /**
     * Sets up the reflective manager on first use; adjustVolume gets 0 as its first argument and
     * the absolute target as its second.
     */
    private boolean invokeAdjustVolume(int volume) {
        if (!reflectionInitialized) {
            initReflectiveAudio();
        }
        if (ecarxAudioManager == null || adjustVolumeMethod == null) {
            log("ECarXAudio 反射不可用");
            return false;
        }
        try {
            adjustVolumeMethod.invoke(ecarxAudioManager, 0, volume);
            log("ECarXAudio 反射 " + volume);
            return true;
        } catch (Throwable t) {
            log("ECarXAudio.adjustVolume 反射失败: " + describeError(t));
            return false;
        }
    }

    /**
     * The flag is set first, so a throw part-way through still counts as initialised. For each
     * candidate class it tries a Context constructor, then a static factory that takes the service
     * connection and handler. The first class that yields a manager supplies adjustVolume(int,
     * int). If none does, a creator-based API is tried last.
     */
    private void initReflectiveAudio() {
        reflectionInitialized = true;
        String[] carxClasses = {
                "ecarx.audio.EcarxAudioManager",
                "com.ecarx.car.audio.manager.EcarxAudioManager",
        };
        for (String className : carxClasses) {
            try {
                Class<?> clazz = Class.forName(className);
                try {
                    Constructor<?> ctor = clazz.getDeclaredConstructor(Context.class);
                    ctor.setAccessible(true);
                    ecarxAudioManager = ctor.newInstance(context);
                } catch (Throwable t) {
                    try {
                        Method create = clazz.getMethod("createEcarxAudioManager",
                                Context.class, ServiceConnection.class, Handler.class);
                        ecarxAudioManager = create.invoke(null, context, serviceConnection, mainHandler);
                    } catch (Throwable ignore) {
                    }
                }
                if (ecarxAudioManager != null) {
                    adjustVolumeMethod = clazz.getMethod("adjustVolume", int.class, int.class);
                    return;
                }
            } catch (Throwable ignore) {
            }
        }
        try {
            Class<?> eCarXAPI = Class.forName("ecarx.fw.api.ECarXAPI");
            Class<?> eCarXAudio = Class.forName("ecarx.fw.api.audio.ECarXAudio");
            Method createCreator = eCarXAPI.getMethod("creator", Class.class);
            Object creator = createCreator.invoke(null, eCarXAudio);
            Method createMethod = creator.getClass().getMethod("create", Context.class);
            Object audio = createMethod.invoke(creator, context);
            if (audio != null) {
                ecarxAudioManager = audio;
                adjustVolumeMethod = audio.getClass()
                        .getMethod("adjustVolume", int.class, int.class);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Looks up the HIDL service on every call, through the hidden HwBinder and HwParcel classes
     * reached by reflection. verifySuccess throws on a failed reply status, so returning true
     * means the service accepted the call. Both parcels are released in finally whatever the
     * outcome.
     */
    private boolean adjustVolumeHidl(int volume) {
        Object dataObj = null;
        Object replyObj = null;
        try {
            Class<?> iHwBinder = Class.forName("android.os.HwBinder");
            Class<?> hwParcelClass = Class.forName("android.os.HwParcel");
            Method getService = iHwBinder.getMethod("getService", String.class, String.class);
            Object control = getService.invoke(null, HIDL_SERVICE_NAME, "default");
            if (control == null) {
                throw new IllegalStateException("HwBinder 服务为空");
            }

            Object iBinder = asBinder(control);
            dataObj = hwParcelClass.getDeclaredConstructor().newInstance();
            replyObj = hwParcelClass.getDeclaredConstructor().newInstance();
            hwParcelClass.getMethod("writeInterfaceToken", String.class)
                    .invoke(dataObj, HIDL_SERVICE_NAME);
            hwParcelClass.getMethod("writeInt32", int.class)
                    .invoke(dataObj, volume);
            Method transact = Class.forName("android.os.IHwBinder")
                    .getMethod("transact", int.class, hwParcelClass, hwParcelClass, int.class);
            transact.invoke(iBinder, HIDL_ADJUST_CODE, dataObj, replyObj, 0);
            hwParcelClass.getMethod("verifySuccess").invoke(replyObj);
            log("媒体音量 HIDL adjustVolumeENT " + volume);
            return true;
        } catch (Throwable t) {
            log("HIDL adjustVolumeENT " + volume + " 失败: " + describeError(t));
            return false;
        } finally {
            releaseQuietly(dataObj);
            releaseQuietly(replyObj);
        }
    }

    /**
     * Finds the media group by USAGE_MEDIA, first with the one-argument overload and then with
     * FIRST_GROUP as an extra leading argument. The target is clamped to the group's own maximum
     * when the group reports one, so a maximum of 30 turns a request of 35 into 30. setGroupVolume
     * likewise falls back from the three-argument form to the four-argument form.
     */
    private boolean setCarGroupVolume(int volume) {
        Object manager = getCarManager();
        if (manager == null) {
            log("CarAudioManager 回退不可用");
            return false;
        }
        try {
            Integer groupId = (Integer) manager.getClass()
                    .getMethod("getVolumeGroupIdForUsage", int.class)
                    .invoke(manager, AudioAttributes.USAGE_MEDIA);
            if (groupId == null || groupId < 0) {
                try {
                    groupId = (Integer) manager.getClass()
                            .getMethod("getVolumeGroupIdForUsage", int.class, int.class)
                            .invoke(manager, FIRST_GROUP, AudioAttributes.USAGE_MEDIA);
                } catch (Throwable ignore) {
                }
            }
            if (groupId == null || groupId < 0) {
                throw new IllegalStateException("找不到媒体音量组");
            }
            int maxVolume = MAX_VOLUME;
            try {
                Integer max = (Integer) manager.getClass()
                        .getMethod("getGroupMaxVolume", int.class)
                        .invoke(manager, groupId);
                if (max != null && max > 0) {
                    maxVolume = max;
                }
            } catch (Throwable ignore) {
            }
            int target = clamp(volume, MIN_VOLUME, maxVolume);
            try {
                manager.getClass().getMethod("setGroupVolume", int.class, int.class, int.class)
                        .invoke(manager, groupId, target, 1);
            } catch (NoSuchMethodException ignore) {
                manager.getClass().getMethod("setGroupVolume", int.class, int.class, int.class, int.class)
                        .invoke(manager, FIRST_GROUP, groupId, target, 1);
            }
            log("CarAudioManager 媒体组 " + groupId + " " + target);
            return true;
        } catch (Throwable t) {
            log("CarAudioManager 媒体组失败: " + describeError(t));
            return false;
        }
    }

    /**
     * Steps the music stream from its own current value within its own range. Success requires the
     * read-back to equal the target: with current 15, max 15 and delta +1 the target is 15, so it
     * reports true.
     */
    private boolean setStreamVolumeFallback(int delta) {
        AudioManager audio = getAudioManager();
        if (audio == null) {
            log("普通 Android 媒体音量失败：AudioManager 不可用");
            return false;
        }
        try {
            int max = audio.getStreamMaxVolume(STREAM_MUSIC);
            int current = audio.getStreamVolume(STREAM_MUSIC);
            int target = clamp(current + delta, 0, Math.max(0, max));
            audio.setStreamVolume(STREAM_MUSIC, target, 1);
            int after = audio.getStreamVolume(STREAM_MUSIC);
            log("普通 Android STREAM_MUSIC " + current + "→" + after + " (目标=" + target + ", max=" + max + ")");
            return after == target;
        } catch (Throwable t) {
            log("普通 Android STREAM_MUSIC 失败: " + describeError(t));
            return false;
        }
    }

    /**
     * Caches the manager. The Car object survives a failed manager lookup and is reused on the
     * next call. createCar with a Handler is tried first, connect is called only when isConnected
     * is not true, and the service name comes from Car.AUDIO_SERVICE when that can be read, or
     * else "audio".
     */
    private Object getCarManager() {
        if (carAudioManager != null) {
            return carAudioManager;
        }
        try {
            Class<?> carClass = Class.forName("android.car.Car");
            if (car == null) {
                try {
                    car = carClass.getMethod("createCar", Context.class, Handler.class)
                            .invoke(null, context, mainHandler);
                } catch (NoSuchMethodException ignore) {
                    car = carClass.getMethod("createCar", Context.class).invoke(null, context);
                }
                if (car == null) {
                    return null;
                }
                try {
                    Boolean connected = (Boolean) carClass.getMethod("isConnected").invoke(car);
                    if (connected == null || !connected) {
                        carClass.getMethod("connect").invoke(car);
                    }
                } catch (Throwable ignore) {
                }
            }
            String service = "audio";
            try {
                Object value = carClass.getField("AUDIO_SERVICE").get(null);
                if (value instanceof String) {
                    service = (String) value;
                }
            } catch (Throwable ignore) {
            }
            carAudioManager = carClass.getMethod("getCarManager", String.class).invoke(car, service);
            return carAudioManager;
        } catch (Throwable t) {
            log("连接 CarAudioManager 失败: " + describeError(t));
            carAudioManager = null;
            return null;
        }
    }

    private AudioManager getAudioManager() {
        try {
            return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Checks Global, then Secure, then System and returns the first non-null value; an exception
     * in one table just moves the lookup on to the next.
     */
    private String readVolumeSetting() {
        try {
            String value = Settings.Global.getString(context.getContentResolver(), VOLUME_GROUP_KEY);
            if (value != null) {
                return value;
            }
        } catch (Throwable ignore) {
        }
        try {
            String value = Settings.Secure.getString(context.getContentResolver(), VOLUME_GROUP_KEY);
            if (value != null) {
                return value;
            }
        } catch (Throwable ignore) {
        }
        try {
            return Settings.System.getString(context.getContentResolver(), VOLUME_GROUP_KEY);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Takes the leading run of digits and minus signs and clamps it to 0..39, so only unparseable
     * input gives -1. For example, "12 dB" gives 12, "45" gives 39, "-5" gives 0, "abc" gives -1,
     * and "5-3" fails parseInt and gives -1.
     */
    private static int parseVolume(String value) {
        if (value == null) {
            return -1;
        }
        try {
            String trimmed = value.trim();
            int end = 0;
            while (end < trimmed.length()
                    && (trimmed.charAt(end) == '-' || Character.isDigit(trimmed.charAt(end)))) {
                end++;
            }
            if (end == 0) {
                return -1;
            }
            return clamp(Integer.parseInt(trimmed.substring(0, end)), MIN_VOLUME, MAX_VOLUME);
        } catch (Throwable ignore) {
            return -1;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private void log(String line) {
        if (logger != null) {
            logger.log(line);
        }
    }

    /**
     * Gets the binder from the object's own asBinder, or through the IHwInterface method when the
     * class lookup finds none.
     */
    private static Object asBinder(Object service) throws Exception {
        try {
            return service.getClass().getMethod("asBinder").invoke(service);
        } catch (NoSuchMethodException e) {
            return Class.forName("android.os.IHwInterface").getMethod("asBinder").invoke(service);
        }
    }

    /**
     * Calls release reflectively and ignores any failure, so cleanup cannot replace the caller's
     * result or exception.
     */
    private static void releaseQuietly(Object parcel) {
        if (parcel == null) {
            return;
        }
        try {
            parcel.getClass().getMethod("release").invoke(parcel);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Unwraps one level of InvocationTargetException so that a reflective failure logs the
     * callee's own exception, such as "RemoteException: ...", instead of the wrapper.
     */
    private static String describeError(Throwable t) {
        Throwable cause = t;
        if (t instanceof InvocationTargetException && t.getCause() != null) {
            cause = t.getCause();
        }
        String message = cause.getMessage();
        return cause.getClass().getSimpleName() + (message != null ? ": " + message : "");
    }
}
