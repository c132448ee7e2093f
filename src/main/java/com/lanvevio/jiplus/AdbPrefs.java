/*
 * Keeps the startup-guard settings in a private SharedPreferences file and mirrors them into
 * Settings.Secure keys. setEnabled creates a 32-hex token, and syncRecovery writes either that
 * token or "off" to the guard key. refreshHealth writes the token plus uptime seconds to a health
 * key. saveAdbPort raises a configuration counter and clears connection state, and
 * saveConnectedPort stores a port only if its counter still matches, so results from an older
 * configuration are dropped. describeStatus combines these values with the boot count and a
 * ten-minute freshness window on the last saved status.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

final class AdbPrefs {
    private static final String PREFS_NAME = "startup_guard";
    static final String ADB_GUIDE_TEXT = "设置 → 灯效与后台 → 独立 ADB 配置";

    private static SharedPreferences prefs(Context ctx){ return ctx.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE); }

    /**
     * Returns false while StorageUnlockCheck reports the user locked, whatever flag is stored.
     */
    static boolean isEnabled(Context ctx){ return StorageUnlockCheck.isUserUnlocked(ctx) && prefs(ctx).getBoolean("enabled",false); }
    /**
     * Active needs both the stored flag and DeviceRepository's auto-start setting, so turning
     * auto-start off pauses the guard without changing "enabled".
     */
    static boolean isActive(Context ctx){ return isEnabled(ctx) && DeviceRepository.readAutoStart(ctx); }
    static String getToken(Context ctx){ return prefs(ctx).getString("token",""); }
    static boolean isAdbConsent(Context ctx){ return prefs(ctx).getBoolean("adb_consent", false); }
    static int getAdbPort(Context ctx){ return prefs(ctx).getInt("adb_port",5555); }
    /**
     * -1 means no connection has been recorded; getAdbAddress treats any value of zero or below
     * the same way.
     */
    static int getConnectedPort(Context ctx){ return prefs(ctx).getInt("adb_connected_port",-1); }
    /**
     * Starts at 0 and goes up by one on each saveAdbPort; saveConnectedPort compares its argument
     * with this counter and ignores the call when they differ or consent is missing.
     */
    static long getAdbConfiguration(Context ctx){ return prefs(ctx).getLong("adb_configuration",0); }
    /** 仅当 ADB 配置未变时记录实际连接的端口和 TLS 状态。 */
    static synchronized void saveConnectedPort(Context ctx,long configuration,int port,boolean secure){ if (!isAdbConsent(ctx) || configuration != getAdbConfiguration(ctx)) return; prefs(ctx).edit().putInt("adb_connected_port",port).putBoolean("adb_connected_tls",secure).apply(); }
    static String getAdbAddress(Context ctx){ int connected=getConnectedPort(ctx); return "127.0.0.1:"+(connected>0?connected:getAdbPort(ctx))+(connected>0&&prefs(ctx).getBoolean("adb_connected_tls",false)?" TLS":""); }
    static void saveFingerprint(Context ctx,String value){ prefs(ctx).edit().putString("adb_fingerprint",value).apply(); }

    /** 保存本机 ADB 端口并记录同意，同时清除旧的连接状态。 */
    static synchronized void saveAdbPort(Context ctx,int port) throws Exception{ if(port<1||port>65535)throw new IllegalArgumentException("端口须为 1–65535"); if(!prefs(ctx).edit().putInt("adb_port",port).putBoolean("adb_consent",true).putLong("adb_configuration",getAdbConfiguration(ctx)+1).remove("adb_connected_port").remove("adb_connected_tls").remove("status").commit())throw new IOException("无法保存 ADB 设置"); }

    static String getAdbFingerprint(Context ctx){ return prefs(ctx).getString("adb_fingerprint",""); }

    /**
     * Writes "token seconds", e.g. the token followed by " 3600" after an hour of uptime. It
     * silently does nothing when inactive, when KnobService is not ready or when the permission is
     * missing; a write failure is recorded through saveStatus instead of being thrown.
     */
    static void refreshHealth(Context ctx){ if(!isActive(ctx))return; if(!KnobService.isServiceReady()||!AccessibilityStatus.hasSecureSettingsPermission(ctx))return; try{writeSecureSetting(ctx,"jiplus_startup_guard_health",getToken(ctx)+" "+(SystemClock.elapsedRealtime()/1000));}catch(Exception e){saveStatus(ctx,"无法更新恢复状态，请重新检查配置");} }

    /**
     * Enabling stores a new 32-character hex token made from a UUID with its dashes removed;
     * disabling stores an empty token. commit is synchronous, so a failed save throws before
     * syncRecovery pushes anything to Settings.Secure.
     */
    static synchronized void setEnabled(Context ctx, boolean enable) throws Exception {
        String token = enable ? UUID.randomUUID().toString().replace("-","") : "";
        // Removing "status" makes describeStatus fall back to its default prompt until a fresh
        // check saves a new one.
        if (!prefs(ctx).edit().putBoolean("enabled", enable).putString("token", token).putInt("schema",1).remove("status").commit()) throw new IOException("无法保存唤醒增强设置");
        syncRecovery(ctx);
    }

    /**
     * Checks run in a fixed order, so a stopped recovery, a disabled guard, paused auto-start or
     * missing consent each hide any saved status.
     */
    static String describeStatus(Context ctx) {
        String prefix = "休眠唤醒增强（" + getAdbAddress(ctx) + "）：";
        if (isRecoveryStopped(ctx)) return prefix + "已停止恢复，守护停止状态待同步，请检查恢复权限";
        if (!isEnabled(ctx)) return prefix + "关闭，原开机自启保持原设置";
        if (!DeviceRepository.readAutoStart(ctx)) return prefix + "已暂停，请开启开机自启";
        if (!isAdbConsent(ctx)) return prefix + "请到“" + ADB_GUIDE_TEXT + "”确认本机连接";
        // -1 when the boot count is not available, which the freshness test below treats as stale.
        int bootCount = Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        long now = SystemClock.elapsedRealtime();
        // If "checkedAt" was never saved, the default -600001 makes the age now + 600001 ms, which
        // is always past the 600000 ms limit.
        long age = now - prefs(ctx).getLong("checkedAt", -600001L);
        // A saved status is shown only if it was written during this boot and within the last ten
        // minutes; otherwise the user is asked to confirm ADB.
        if (bootCount < 0 || bootCount != prefs(ctx).getInt("boot", -2) || age < 0 || age > 10*60*1000) return prefix + "待检查，请确认本机 ADB 已开启";
        return prefix + prefs(ctx).getString("status", "请到“" + ADB_GUIDE_TEXT + "”完成连接");
    }
    /**
     * Saves the uptime and boot count with the status so describeStatus can tell whether it is
     * still current.
     */
    static void saveStatus(Context ctx,String status){ prefs(ctx).edit().putString("status",status).putLong("checkedAt",SystemClock.elapsedRealtime()).putInt("boot",Settings.Global.getInt(ctx.getContentResolver(),Settings.Global.BOOT_COUNT,-1)).apply(); }

    /**
     * True only when the guard is not active but the secure key still holds a 32-hex token,
     * meaning the "off" value was never written. A locked user or a runtime failure while reading
     * gives false.
     */
    static boolean isRecoveryStopped(Context ctx){
        if (!StorageUnlockCheck.isUserUnlocked(ctx) || isActive(ctx)) return false;
        try { String v = Settings.Secure.getString(ctx.getContentResolver(), "jiplus_startup_guard"); return v != null && v.matches("[a-f0-9]{32}"); }
        catch (RuntimeException ignored) { return false; }
    }

    /**
     * When enabled, first replaces a token that is not 32 characters or a schema other than 1.
     * Without the secure-settings permission it returns quietly after that repair. Note that
     * enabled with auto-start off still writes "off".
     */
    static synchronized void syncRecovery(Context ctx) throws Exception{
        if(!StorageUnlockCheck.isUserUnlocked(ctx))return;
        // The repair uses a synchronous commit and throws IOException if the save fails, so a bad
        // token is never written out.
        if(isEnabled(ctx)&&(getToken(ctx).length()!=32||prefs(ctx).getInt("schema",0)!=1)&&!prefs(ctx).edit().putString("token",UUID.randomUUID().toString().replace("-","")).putInt("schema",1).commit())throw new IOException("无法保存恢复标识");
        if(!AccessibilityStatus.hasSecureSettingsPermission(ctx))return;
        // 启用时写入恢复标识，否则写入 off。
        writeSecureSetting(ctx,"jiplus_startup_guard",isActive(ctx)?getToken(ctx):"off");
    }
    /**
     * A false result from Settings.Secure.putString becomes an IOException, so callers see failed
     * writes as exceptions.
     */
    private static void writeSecureSetting(Context ctx,String key,String value)throws Exception{if(!Settings.Secure.putString(ctx.getContentResolver(),key,value))throw new IOException("无法更新恢复开关");}
}
