/*
 * Fetches an online catalog of EVA firmware and picks the single release whose "from" list matches
 * the vehicle's family and current fota/sota versions, then downloads and checks the selected
 * files. VehicleVersion and FirmwareFile check their input in their constructors, so bad data
 * throws before it is used. downloadFiles reuses cached files named by SHA-256, resumes downloads
 * through AppInfo, checks each file again with prepareFile, and finally deletes files in the
 * directory that do not belong to the release.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class FirmwareCatalog {
    static final String API_BASE = "/api/property-library/eva-firmware";

    static final class VehicleVersion {
        final String id, model, family, fota, sota;
        VehicleVersion(String id, String model, String family, String fota, String sota) {
            // Model must be 1–96 characters of lowercase letters, digits or hyphens, and family
            // exactly "ZEEKR" or "GEELY".
            if (id == null || id.isEmpty() || model == null || !model.matches("[a-z0-9-]{1,96}")
                    || !Arrays.asList("ZEEKR","GEELY").contains(family)) throw new IllegalArgumentException("请先连接 EVA，以便自动匹配固件");
            EvaFirmwareUtils.parseVersion(fota); EvaFirmwareUtils.parseVersion(sota);
            this.id = id; this.model = model; this.family = family; this.fota = fota; this.sota = sota;
        }
        /**
         * Equal only when all five fields match; null gives false.
         */
        boolean matches(VehicleVersion other) { return other != null && id.equals(other.id)
                && model.equals(other.model) && family.equals(other.family) && fota.equals(other.fota) && sota.equals(other.sota); }
        /**
         * Any module name other than "fota" returns the sota version.
         */
        String versionFor(String module) { return module.equals("fota") ? fota : sota; }
    }

    static final class FirmwareFile {
        final String module, version, sha256; final long size;
        FirmwareFile(JSONObject j) throws Exception {
            module=j.getString("module"); version=j.getString("version"); sha256=j.getString("sha256"); size=j.getLong("size");
            EvaFirmwareUtils.parseVersion(version);
            // Size must be between 336 bytes and 64 MiB (67108864 bytes), and the hash must be 64
            // lowercase hex characters.
            if (!Arrays.asList("fota","sota").contains(module) || !sha256.matches("[a-f0-9]{64}")
                    || size < 336 || size > 64*1024*1024) throw new IOException("在线固件信息无效");
        }
        String describe() { return (module.equals("fota")?"程序固件 ":"表情资源 ")+version; }
    }
    static final class FirmwareRelease {
        final String id; final VehicleVersion vehicle; final List<FirmwareFile> files;
        FirmwareRelease(String id, VehicleVersion vehicle, List<FirmwareFile> files) { this.id=id; this.vehicle=vehicle; this.files=Collections.unmodifiableList(files); }
        /**
         * Keeps only files whose version compares higher than the vehicle's current version of the
         * same module.
         */
        List<FirmwareFile> newerFiles() { List<FirmwareFile> result=new ArrayList<>(); for (FirmwareFile f:files) if (EvaFirmwareUtils.compareVersions(f.version, vehicle.versionFor(f.module)) > 0) result.add(f); return result; }
    }

    static FirmwareRelease fetchCatalog(Context ctx, VehicleVersion vehicle) throws Exception {
        // Passes 65536 as the response limit to AppInfo.fetchTextLimited.
        return parseCatalog(new JSONObject(AppInfo.fetchTextLimited(ctx, API_BASE+"/catalog", 65536)), vehicle);
    }

    /**
     * Requires schema 1, at most 24 releases and unique ids. Every release is checked even if it
     * does not apply, so one malformed entry rejects the whole catalog.
     */
    static FirmwareRelease parseCatalog(JSONObject root, VehicleVersion vehicle) throws Exception {
        if (root.getInt("schema") != 1) throw new IOException("固件目录版本暂不支持，请更新吉+");
        JSONArray array=root.getJSONArray("releases");
        if (array.length() > 24) throw new IOException("在线固件目录无效");
        Set<String> ids=new HashSet<>(); FirmwareRelease match=null;
        for (int i=0;i<array.length();i++) {
            JSONObject item=array.getJSONObject(i); String id=item.getString("id"),family=item.getString("family");
            if (!id.matches("[a-z0-9-]{1,64}") || !ids.add(id)) throw new IOException("在线固件目录无效");
            JSONArray from=item.getJSONArray("from");
            if (from.length()<1 || from.length()>64) throw new IOException("在线固件适配信息无效");
            // A release applies when the family matches and at least one "from" entry matches both
            // the current fota and sota versions exactly.
            boolean applies=false; for (int j=0;j<from.length();j++) { JSONObject f=from.getJSONObject(j); applies |= vehicle.family.equals(family)
                    && vehicle.fota.equals(f.getString("fota")) && vehicle.sota.equals(f.getString("sota")); }
            JSONArray fa=item.getJSONArray("files");
            // Each release has one or two files, and no module may appear twice.
            if (fa.length()<1 || fa.length()>2) throw new IOException("在线固件目录无效");
            List<FirmwareFile> files=new ArrayList<>(); Set<String> modules=new HashSet<>();
            for (int k=0;k<fa.length();k++) { FirmwareFile f=new FirmwareFile(fa.getJSONObject(k)); if (!modules.add(f.module)) throw new IOException("在线固件类型重复"); files.add(f); }
            if (applies) {
                // Sorting by module name puts "fota" before "sota".
                files.sort(Comparator.comparing(f -> f.module));
                // A second matching release is an error, not a choice between them.
                if (match != null) throw new IOException("当前机器人匹配到多套更新，暂不升级");
                match=new FirmwareRelease(id,vehicle,files);
            }
        }
        if (match == null) throw new IOException("暂未提供与这台 EVA 当前版本匹配的在线固件，请稍后再检查");
        return match;
    }

    /**
     * Files are stored as <sha256>.arc under eva-upgrade/<model>/online. Whether or not the loop
     * succeeds, the finally block deletes every plain file in that directory except the release's
     * .arc, .arc.part and .arc.part.url names.
     */
    static List<EvaFirmwareUtils.FirmwareEntry> downloadFiles(Context ctx,FirmwareRelease release,List<FirmwareFile> selected,Consumer<String> progress) throws Exception{
        File dir=new File(ctx.getFilesDir(),"eva-upgrade/"+release.vehicle.model+"/online"); dir.mkdirs();
        // Membership uses contains, and FirmwareFile does not override equals, so only objects
        // from this release pass. A cached file is reused only if size and hash match; otherwise
        // it is downloaded again after checking for its size plus 8 MiB of free space. The
        // callback throws on interrupt or a size mismatch, which deletes the file and its .part
        // files. Progress is sent at most every 300 ms or on completion, e.g. 5 MiB of 20 MiB
        // shows 25%.
        List<EvaFirmwareUtils.FirmwareEntry>out=new ArrayList<>(); try{for(FirmwareFile f:selected){if(!release.files.contains(f))throw new IOException("固件不属于本次检查结果");if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("下载已取消");File file=new File(dir,f.sha256+".arc");if(!file.isFile()||file.length()!=f.size||!EvaFirmwareUtils.sha256File(file).equals(f.sha256)){file.delete();if(dir.getUsableSpace()<f.size+8L*1024*1024)throw new IOException("车机存储空间不足，请清理后重试");final long[] last={0};try{AppInfo.downloadResumable(ctx,API_BASE+"/files/"+file.getName(),file,(done,total)->{if(Thread.currentThread().isInterrupted())throw new IllegalStateException("下载已取消");if(done>f.size||(total>0&&total!=f.size))throw new IllegalStateException("下载大小与固件信息不一致");long now=SystemClock.elapsedRealtime();if(now-last[0]>300||done==f.size){last[0]=now;ConsumerHelper.acceptValue(progress,"正在下载 "+f.describe()+" · "+Math.min(100,done*100/f.size)+"%");}});}catch(IllegalStateException e){file.delete();new File(file+".part").delete();new File(file+".part.url").delete();throw e;}}
            // 再次校验本地文件并生成升级项。
            out.add(prepareFile(f,file,release.vehicle));}
        }finally{Set<String>keep=new HashSet<>();for(FirmwareFile f:release.files){keep.add(f.sha256+".arc");keep.add(f.sha256+".arc.part");keep.add(f.sha256+".arc.part.url");}File[]old=dir.listFiles();if(old!=null)for(File stale:old)if(!keep.contains(stale.getName())&&stale.isFile())stale.delete();}
        return out;
    }

    /**
     * Hashes the file again and deletes it on mismatch. The header's module and version must equal
     * the catalog's. The entry is labeled with the vehicle id and notes the vehicle's current
     * version of that module.
     */
    static EvaFirmwareUtils.FirmwareEntry prepareFile(FirmwareFile f,File file,VehicleVersion v) throws Exception{
        if(file.length()!=f.size||!EvaFirmwareUtils.sha256File(file).equals(f.sha256)){file.delete();throw new IOException("固件下载不完整或校验失败，请重新下载");}
        String[]h=EvaFirmwareUtils.readFirmwareHeader(file);if(!f.module.equals(h[0])||!f.version.equals(h[1]))throw new IOException("固件类型或版本与在线信息不一致");
        EvaFirmwareUtils.FirmwareEntry out=new EvaFirmwareUtils.FirmwareEntry(f.module,f.version,file,false);out.label=v.id;out.note=v.versionFor(f.module);return out;
    }
}
