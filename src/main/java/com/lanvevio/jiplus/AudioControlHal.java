/*
 * Sends an on/off command for an external amplifier channel to an HIDL audio-control service as a
 * single int32 value, reaching the service only through reflection on android.os.HwBinder and
 * android.os.HwParcel. setExternalAudioEnabled first retries the interface and instance pair
 * cached from the last success. If that fails, it probes every HAL_INTERFACES entry against every
 * SERVICE_NAMES entry through transactCommand and caches the first pair that works. Probe results
 * are reported as text to the optional StatusSink.
 */
package com.lanvevio.jiplus;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

final class AudioControlHal {
    interface StatusSink {
        void onStatus(String message);
    }

    /**
     * Probe order, as fully qualified "package@version::Interface" names for HwBinder.getService;
     * with two instance names a full probe makes up to 20 transact attempts.
     */
    private static final String[] HAL_INTERFACES = {
                "vendor.ecarx.xma.audiocontrol@1.0::IEcarxAudioControl",
                "vendor.ecarx.xma.audiocontrol@2.0::IEcarxAudioControl",
                "vendor.ecarx.audiocontrol@1.0::IEcarxAudioControl",
                "vendor.ecarx.audiocontrol@2.0::IEcarxAudioControl",
                "vendor.lynk.audiocontrol@1.0::ILynkAudioControl",
                "vendor.lynk.audiocontrol@2.0::ILynkAudioControl",
                "vendor.geely.audiocontrol@1.0::IGeelyAudioControl",
                "vendor.geely.audiocontrol@2.0::IGeelyAudioControl",
                "android.hardware.automotive.audiocontrol@1.0::IAudioControl",
                "android.hardware.automotive.audiocontrol@2.0::IAudioControl"
        };
    /**
     * Instance names tried for each interface, in this order.
     */
    private static final String[] SERVICE_NAMES = {"default", "audiocontrol"};

    private final StatusSink listener;
    /**
     * halInterface and halInstance are set together on a probe success and cleared together before
     * a new probe; an empty halInterface means no cached pair.
     */
    private String halInterface = "";
    private String halInstance = "";

    AudioControlHal(StatusSink listener) {
        this.listener = listener;
    }

    /**
     * A null listener is allowed; messages are then dropped.
     */
    private void reportStatus(String message) {
        StatusSink sink = this.listener;
        if (sink != null) {
            sink.onStatus(message);
        }
    }

    /**
     * Invokes a public no-argument method and swallows any exception, so cleanup in a finally
     * block cannot replace the result already chosen; does nothing if either argument is null.
     */
    private static void callNoArgQuietly(Class<?> cls, Object obj, String methodName) {
        if (cls != null && obj != null) {
            try {
                cls.getMethod(methodName, new Class[0]).invoke(obj, new Object[0]);
            } catch (Exception e) {
            }
        }
    }

    private static String shortInterfaceName(String fullInterfaceName) {
        String name = fullInterfaceName;
        int idx = name.lastIndexOf("::");
        if (idx >= 0) {
            name = name.substring(idx + 2);
        }
        return name;
    }

    // 通过反射向 HIDL 服务发送一次 transact，成功返回 true。
    private boolean transactCommand(int code, int value, String interfaceName, String instance) {
        // The class and both parcels are declared outside try so finally can release parcels that
        // were created before a failure.
        Class<?> hwParcelClass = null;
        Object data = null;
        Object reply = null;

        try {
            Class<?> hwBinderClass = Class.forName("android.os.HwBinder");
            hwParcelClass = Class.forName("android.os.HwParcel");
            Method getService = hwBinderClass.getMethod("getService", new Class[]{String.class, String.class});
            Object service = getService.invoke(null, interfaceName, instance);
            // No parcel exists yet, so returning here leaves nothing for finally to release.
            if (service == null) {
                return false;
            }
            Constructor<?> parcelConstructor = hwParcelClass.getDeclaredConstructor(new Class[0]);
            data = parcelConstructor.newInstance();
            // The data parcel holds the interface token followed by exactly one int32, the on/off
            // value.
            hwParcelClass.getMethod("writeInterfaceToken", new Class[]{String.class}).invoke(data, interfaceName);
            hwParcelClass.getMethod("writeInt32", new Class[]{Integer.TYPE}).invoke(data, value);
            reply = parcelConstructor.newInstance();
            Method transact = service.getClass().getMethod("transact", new Class[]{Integer.TYPE, hwParcelClass, hwParcelClass, Integer.TYPE});
            // Success means only that transact returned without throwing; the reply parcel is
            // never read.
            transact.invoke(service, code, data, reply, 1);
            hwParcelClass.getMethod("releaseTemporaryStorage", new Class[0]).invoke(data, new Object[0]);
            // Nulling each parcel after its explicit release keeps finally from releasing it a
            // second time.
            data = null;
            hwParcelClass.getMethod("release", new Class[0]).invoke(reply, new Object[0]);
            reply = null;
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            callNoArgQuietly(hwParcelClass, data, "releaseTemporaryStorage");
            callNoArgQuietly(hwParcelClass, reply, "release");
        }
    }

    boolean setExternalAudioEnabled(AudioRouteManager.AudioRoute route, boolean enabled) {
        // A null route, or one without a sub-channel, sends nothing and counts as success.
        if (route != null && route.hasSubChannel()) {
            // 先尝试已知成功的服务，避免每次都完整重新探测。
            if (this.halInterface.length() > 0
                    && transactCommand(route.subChannel, enabled ? 1 : 0, this.halInterface, this.halInstance)) {
                return true;
            }
            // The cached pair is cleared first, so if the full probe also fails, no stale pair is
            // retried next time.
            this.halInterface = "";
            this.halInstance = "";
            for (String iface : HAL_INTERFACES) {
                for (String name : SERVICE_NAMES) {
                    // Example: subChannel 5 with enabled true sends transaction code 5 carrying
                    // the value 1.
                    if (transactCommand(route.subChannel, enabled ? 1 : 0, iface, name)) {
                        this.halInterface = iface;
                        this.halInstance = name;
                        // Status is reported only for a probe success, not for a hit on the cached
                        // pair.
                        reportStatus("车外功放" + (enabled ? "已开启" : "已关闭")
                                + " code=" + route.subChannel
                                + " interface=" + shortInterfaceName(iface) + "/" + name);
                        return true;
                    }
                }
            }
            // Reported once, after every interface and instance pair has failed.
            reportStatus("车外功放命令失败 code=" + route.subChannel + "，未播放音频");
            return false;
        }
        return true;
    }
}
