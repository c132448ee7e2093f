/*
 * Imports, checks and stores EVA robot firmware archives for the current car model. A user-chosen
 * installation package is copied, matched against a fixed SHA-256, and its assets/firmware .arc
 * entries are extracted. readFirmwareHeader checks each archive's partition table and CRC-16 sums
 * and classifies it as fota or sota; sota archives are also checked as emoji packages, including
 * their embedded zip and emoji map. The newest archive of each kind is kept as kind-official.arc
 * beside an official.json receipt of version and hash, which loadOfficialFirmware re-verifies
 * later. Long reads check the thread's interrupt flag so a caller can cancel them.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.net.Uri;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class EvaFirmwareUtils {
  /**
   * Lowercase hex digest, in toHex's format, that an imported installation package must match
   * exactly before any firmware is extracted from it.
   */
  static final String officialSha256 = "9d400788fccdf4cb6d0a8abe3a06ffa836003294c84bbbc17d8b226456c8bffa";
  /**
   * Upper bound of 64 MiB for one extracted firmware archive, applied both while copying and when
   * reading its header.
   */
  static final long maxFileBytes = 64L * 1024 * 1024;
  static final Object lock = new Object();

  /**
   * One stored firmware archive; size and hash are taken once at construction, so the file should
   * not change afterwards.
   */
  static final class FirmwareEntry {
    final String kind, version, sha256, source;
    final File file;
    final boolean imported;
    final long size;
    /**
     * Mutable display fields, empty by default and never set by the code here.
     */
    String label = "", note = "";

    FirmwareEntry(String kind, String version, File file, boolean imported, String source) throws Exception {
      this.kind = kind;
      this.version = version;
      this.file = file;
      this.imported = imported;
      this.source = source;
      size = file.length();
      // Hashing reads the whole file, so building an entry costs a full pass and can throw if the
      // thread is interrupted.
      sha256 = sha256File(file);
    }

    FirmwareEntry(String kind, String version, File file, boolean imported) throws Exception {
      this(kind, version, file, imported, "");
    }

    String describe() {
      // Any kind other than fota is shown with the emoji-resource label.
      return (kind.equals("fota") ? "程序固件" : "表情资源") + " " + version;
    }
  }

  /**
   * Numeric comparison of each part, so 1.2.10 sorts after 1.2.9; both strings must pass
   * parseVersion or this throws.
   */
  static int compareVersions(String left, String right) {
    int[] a = parseVersion(left), b = parseVersion(right);
    for (int i = 0; i < 3; i++) {
      int c = Integer.compare(a[i], b[i]);
      if (c != 0) return c;
    }
    return 0;
  }

  /**
   * Bumps only the last part, e.g. 1.2.3 becomes 1.2.4; the 99999 check keeps the result within
   * the five-digit limit parseVersion enforces.
   */
  static String nextVersion(String version) {
    int[] p = parseVersion(version);
    if (p[2] >= 99999) throw new IllegalArgumentException("表情版本已超出可编辑范围");
    return p[0] + "." + p[1] + "." + (p[2] + 1);
  }

  static int[] parseVersion(String version) {
    // At most five digits per part, so Integer.parseInt below cannot overflow.
    if (version == null || !version.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")) {
      throw new IllegalArgumentException("尚未识别机器人版本");
    }
    String[] p = version.split("\\.");
    return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
  }

  static long copyLimited(InputStream input, OutputStream output, long limit) throws IOException {
    byte[] buffer = new byte[32 * 1024]; long total = 0;
    for (int n; (n = input.read(buffer)) != -1;) {
      // The total is checked before writing, so a chunk that crosses the limit is never written.
      total += n;
      if (total > limit || Thread.currentThread().isInterrupted()) throw new IOException("文件过大或操作已取消");
      output.write(buffer, 0, n);
    }
    return total;
  }

  static String sha256File(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[32 * 1024];
      for (int n; (n = input.read(buffer)) != -1;) {
        if (Thread.currentThread().isInterrupted()) throw new IOException("操作已取消");
        digest.update(buffer, 0, n);
      }
    }
    return toHex(digest.digest());
  }

  static String toHex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    // Masking with 0xff stops sign extension, so the byte -1 becomes ff rather than a longer
    // string.
    for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return out.toString();
  }

  static List<FirmwareEntry> importOfficialPackage(Context context, Uri source) throws Exception {
    // Fixed temporary name inside the model's upgrade directory; the finally block removes it on
    // success and on failure.
    File apk = new File(getUpgradeDir(context), "official-import.apk");
    try {
      // The output file is opened before the null check, so an empty URI still leaves a file for
      // the finally block to delete.
      try (InputStream input = context.getContentResolver().openInputStream(source);
           OutputStream output = new FileOutputStream(apk)) {
        if (input == null) throw new IOException("无法读取安装包");
        // Allows packages up to 512 MiB, well above the per-archive firmware cap.
        copyLimited(input, output, 512L * 1024 * 1024);
      }
      if (!officialSha256.equals(sha256File(apk))) {
        throw new IOException("这个离线安装包尚未适配，请使用在线固件检查");
      }
      return extractFirmware(apk, getUpgradeDir(context));
    } finally {
      apk.delete();
    }
  }

  static List<FirmwareEntry> loadOfficialFirmware(Context context) throws Exception {
    File directory = getUpgradeDir(context), receipt = new File(directory, "official.json");
    // No receipt means nothing was imported yet, which is not an error.
    if (!receipt.isFile()) return Collections.emptyList();
    JSONObject json = new JSONObject(EvaSceneManager.readStream(new FileInputStream(receipt)));
    List<FirmwareEntry> result = new ArrayList<>();
    // Only kinds listed in the receipt are loaded; each one has its header, kind, version and hash
    // checked again, and any mismatch fails the whole load.
    for (String kind : new String[]{"fota", "sota"}) {
      JSONObject item = json.optJSONObject(kind);
      if (item == null) continue;
      File file = new File(directory, kind + "-official.arc");
      String[] header = readFirmwareHeader(file);
      FirmwareEntry entry = new FirmwareEntry(kind, header[1], file, false);
      if (header[0].equals(kind) && entry.version.equals(item.optString("version"))
          && entry.sha256.equals(item.optString("sha"))) result.add(entry);
      else throw new IOException("保存的官方固件已改变，请重新读取");
    }
    return result;
  }

  static File getUpgradeDir(Context context) {
    // Firmware is kept per car model, so switching models switches the directory; the mkdirs
    // result is not checked.
    File dir = new File(context.getFilesDir(), "eva-upgrade/" + CarModels.getCurrent().id);
    dir.mkdirs(); return dir;
  }

  /** Checks the emoji package header, CRC, lengths, zip listing and internal version. */
  static void validateEmojiPackage(File file) throws Exception {
    // The first 336 bytes are a fixed header; the zip data starts right after them.
    byte[] h = new byte[336];
    try (InputStream input = new FileInputStream(file)) {
      readFully(input, h);
      if (readLittleEndian(h, 20, 2) != 1 || readLittleEndian(h, 64, 4) != 80
          || !readAscii(h, 80, 16).equals("WS.WS.APPFS")) throw new IOException("尚不支持该表情包结构");
      // CRC-16 starting at 0xffff, computed over everything after the 336-byte header.
      byte[] buffer = new byte[32768]; int crc = 0xffff;
      for (int n; (n = input.read(buffer)) != -1;) {
        if (Thread.currentThread().isInterrupted()) throw new IOException("操作已取消");
        for (int j = 0; j < n; j++) crc = crc16Update(crc, buffer[j]);
      }
      // The header must agree with the file: CRC at 160, a version at 112 repeated at 320, and
      // three length fields each equal to the file size minus 80.
      if (readLittleEndian(h, 160, 8) != crc || !readAscii(h, 112, 16).equals(readAscii(h, 320, 16))
          || readLittleEndian(h, 68, 4) != file.length() - 80
          || readLittleEndian(h, 168, 8) != file.length() - 80
          || readLittleEndian(h, 180, 4) != file.length() - 80) {
        throw new IOException("表情包 CRC、长度或版本校验失败");
      }
    }
    Set<String> names = new HashSet<>();
    boolean map = false, version = false; int count = 0; long total = 0;
    try (InputStream input = new FileInputStream(file)) {
      // Second pass reads the embedded zip to vet entry names and bound the total unpacked size.
      skipFully(input, 336); try (ZipInputStream zip = new ZipInputStream(input)) {
        byte[] buffer = new byte[32 * 1024];
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
          String name = entry.getName();
          // Rejects more than 3000 entries, absolute paths, paths containing .. or backslashes,
          // and repeated names.
          if (++count > 3000 || name.startsWith("/") || name.contains("..")
              || name.contains("\\") || !names.add(name)) throw new IOException("表情包目录无效");
          map |= name.equals("local/EmojiMapList.json"); version |= name.equals("version.txt");
          for (int n; (n = zip.read(buffer)) != -1;) {
            // Counts bytes actually inflated, so a false size in the zip entry cannot get past the
            // 128 MiB cap.
            total += n; if (total > 128L * 1024 * 1024) throw new IOException("表情包展开过大");
          }
        }
      }
    }
    if (!map || !version) throw new IOException("表情包内容不完整");
    List<String> lines = Arrays.asList(new String(EmojiPackager.readZipEntry(file, "version.txt"),
        StandardCharsets.UTF_8).split("\\r?\\n"));
    // version.txt must contain a line VERSION= followed by the header version read at offset 112.
    if (!lines.contains("VERSION=" + readAscii(h, 112, 16))) throw new IOException("表情包内部版本不一致");
    filterEmojiMap(file, names); // Validates the emoji map against the listed entries.
  }

  /**
   * Lists entry names without the checks in validateEmojiPackage, then returns the emoji map
   * reduced to entries whose resource exists.
   */
  static JSONObject readEmojiPackageInfo(File file) throws Exception {
    Set<String> names = new HashSet<>();
    try (InputStream input = new FileInputStream(file)) {
      skipFully(input, 336); try (ZipInputStream zip = new ZipInputStream(input)) {
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) names.add(entry.getName());
      }
    }
    return filterEmojiMap(file, names);
  }

  private static JSONObject filterEmojiMap(File file, Set<String> names) throws Exception {
      JSONArray all = new JSONObject(new String(EmojiPackager.readZipEntry(file,
        "local/EmojiMapList.json"), StandardCharsets.UTF_8)).getJSONArray("data");
    JSONArray safe = new JSONArray(); Set<Integer> ids = new HashSet<>(); Set<String> keys = new HashSet<>();
      // The cap equals the highest allowed id, since ids must be unique and between 1 and 4095.
      if (all.length() > 4095) throw new IOException("表情映射过大");
    for (int i = 0; i < all.length(); i++) {
      JSONObject item = all.getJSONObject(i); int id = item.getInt("id"), type = item.getInt("type");
      String key = item.getString("name");
      // A bad id or name, or a repeated id or name, rejects the whole map rather than dropping
      // that item.
      if (id < 1 || id > 4095 || !key.matches("[A-Za-z0-9_]{1,80}")
          || !ids.add(id) || !keys.add(key)) throw new IOException("表情映射无效");
      // Resource path depends on type; e.g. type 1 with name smile needs
      // local/emoji/jpg_merge/smile/smile_merged.dat, and an unknown type gives an empty path.
      String resource = type == 1 ? "local/emoji/jpg_merge/" + key + "/" + key + "_merged.dat"
          : type == 0 ? "local/emoji/" + key + ".json"
          : type == 2 ? "local/emoji/" + key + ".jpg" : "";
      // Items whose resource is missing or whose type is unknown are dropped without an error.
      if (!resource.isEmpty() && names.contains(resource)) safe.put(item);
    }
    if (safe.length() == 0) throw new IOException("表情包没有可用资源");
    // The kept items are passed to EvaProtocol.jsonOf under the key data.
    return EvaProtocol.jsonOf("data", safe);
  }

  static List<FirmwareEntry> extractFirmware(File apk, File directory) throws Exception {
    directory.mkdirs(); Map<String, FirmwareEntry> chosen = new LinkedHashMap<>(); int count = 0;
    try (ZipFile zip = new ZipFile(apk)) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement(); String name = entry.getName();
        if (entry.isDirectory() || !name.matches("assets/firmware/[^/]+\\.arc")) continue;
        // An unknown uncompressed size (-1) falls under 336 and is rejected as well.
        if (++count > 24 || entry.getSize() < 336 || entry.getSize() > maxFileBytes) throw new IOException("固件文件大小或数量异常");
        // Split sota volumes, whose names end in an underscore, a number and an extension, cannot
        // be handled, so such a package is refused outright.
        if (name.matches("(?i).*sota_v[^/]+_[0-9]+\\.[^.]+")) throw new IOException("该版本使用分卷表情包，当前暂不能升级");
        File temp = new File(directory, "extract.tmp");
        try {
          try (InputStream input = zip.getInputStream(entry); OutputStream output = new FileOutputStream(temp)) {
            copyLimited(input, output, maxFileBytes);
          }
          String[] header = readFirmwareHeader(temp);
          FirmwareEntry current = chosen.get(header[0]);
          // Keeps the newest archive of each kind; on equal versions the first one found wins.
          if (current == null || compareVersions(header[1], current.version) > 0) {
            File target = new File(directory, header[0] + "-official.arc");
            renameOrThrow(temp, target); chosen.put(header[0], new FirmwareEntry(header[0], header[1], target, false));
          }
        } finally {
          // Runs after a successful rename too, when there is nothing left to delete.
          temp.delete();
        }
      }
    }
    if (chosen.isEmpty()) throw new IOException("所选来源没有可识别的 EVA 固件");
    List<FirmwareEntry> result = new ArrayList<>();
    // Fixed order: fota first, then sota, whatever the order inside the zip.
    if (chosen.containsKey("fota")) result.add(chosen.get("fota"));
    if (chosen.containsKey("sota")) result.add(chosen.get("sota"));
    JSONObject receipt = new JSONObject();
    for (FirmwareEntry entry : result) receipt.put(entry.kind,
        EvaProtocol.jsonOf("version", entry.version, "sha", entry.sha256));
    // The receipt is written in full to a temporary file before being renamed to official.json, so
    // a failed write does not replace the receipt name with a partial file.
    File tmp = new File(directory, "receipt.tmp");
    try (OutputStream output = new FileOutputStream(tmp)) { output.write(receipt.toString().getBytes(StandardCharsets.UTF_8)); }
    renameOrThrow(tmp, new File(directory, "official.json")); return result;
  }

  /** Validates the archive partitions and returns the firmware kind and version. */
  static String[] readFirmwareHeader(File file) throws Exception {
    // 336 bytes is the smallest file accepted here, the same minimum extractFirmware applies to
    // zip entries.
    if (file.length() < 336 || file.length() > maxFileBytes) throw new IOException("固件大小无效");
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      byte[] header = new byte[64]; input.readFully(header);
      if (!readAscii(header, 0, 16).equals("ARCHIVE-FILES") || readLittleEndian(header, 32, 8) != file.length()) {
        throw new IOException("固件头或长度校验失败");
      }
      // Partition count sits at offset 20; a table of 16-byte records, each a 4-byte offset and a
      // 4-byte length, follows the 64-byte header.
      int count = (int) readLittleEndian(header, 20, 2);
      if (count < 1 || count > 16) throw new IOException("固件分区数量无效");
      long[] offsets = new long[count], lengths = new long[count];
      for (int i = 0; i < count; i++) {
        byte[] item = new byte[16]; input.readFully(item);
        offsets[i] = readLittleEndian(item, 0, 4); lengths[i] = readLittleEndian(item, 4, 4);
      }
      String kind = "", version = ""; byte[] buffer = new byte[32768];
      for (int i = 0; i < count; i++) {
        // A partition must start after the table, be at least 256 bytes long and end inside the
        // file.
        if (offsets[i] < 64L + count * 16L || lengths[i] < 256
            || offsets[i] > file.length() - lengths[i]) throw new IOException("固件分区范围无效");
        // Half-open ranges overlap when each starts before the other ends; e.g. [100,356) and
        // [300,556) are rejected.
        for (int j = 0; j < i; j++) if (offsets[i] < offsets[j] + lengths[j] && offsets[j] < offsets[i] + lengths[i]) {
          throw new IOException("固件分区范围重叠");
        }
        input.seek(offsets[i]); byte[] block = new byte[256]; input.readFully(block);
        String label = readAscii(block, 0, 16); int crc = 0xffff;
        // CRC covers the partition after its 256-byte block; reads may return fewer bytes than
        // asked, so the loop counts down what is left.
        for (long remaining = lengths[i] - 256; remaining > 0;) {
          if (Thread.currentThread().isInterrupted()) throw new IOException("操作已取消");
          int wanted = (int) Math.min(buffer.length, remaining), n = input.read(buffer, 0, wanted);
          if (n < 0) throw new EOFException();
          for (int j = 0; j < n; j++) crc = crc16Update(crc, buffer[j]);
          remaining -= n;
        }
        // The block stores the CRC at 80 and its own length at 88, which must match the table
        // entry.
        if (readLittleEndian(block, 80, 8) != crc || readLittleEndian(block, 88, 8) != lengths[i]) {
          throw new IOException("固件分区 CRC 或长度校验失败");
        }
        // Only these two labels set the kind; other partitions are checked but ignored, and a
        // second labelled partition is rejected.
        if (label.equals("ESP.PTB2.KERNEL") || label.equals("WS.WS.APPFS")) {
          if (!kind.isEmpty()) throw new IOException("固件类型混合，未自动选择");
          kind = label.equals("WS.WS.APPFS") ? "sota" : "fota";
          version = readAscii(block, 32, 16);
        }
      }
      if (kind.isEmpty()) throw new IOException("未识别的 EVA 固件类型");
      parseVersion(version);
      // sota archives are also opened as emoji packages, which rescans the whole file.
      if (kind.equals("sota")) validateEmojiPackage(file);
      return new String[]{kind, version};
    }
  }

  static void readFully(InputStream input, byte[] output) throws IOException {
    int total = 0; for (int n; total < output.length
        && (n = input.read(output, total, output.length - total)) != -1;) total += n;
    if (total != output.length) throw new EOFException();
  }

  static void skipFully(InputStream input, long bytes) throws IOException {
    // skip may return 0 without reaching the end, so one byte is read to tell a stall from EOF.
    while (bytes > 0) { long n = input.skip(bytes); if (n <= 0) { if (input.read() == -1) throw new EOFException(); n = 1; } bytes -= n; }
  }

  static String readAscii(byte[] data, int offset, int bytes) {
    // Stops at the first NUL within the field, then trims spaces; e.g. fota followed by zero bytes
    // gives fota.
    int end = offset; while (end < offset + bytes && data[end] != 0) end++;
    return new String(data, offset, end - offset, StandardCharsets.US_ASCII).trim();
  }

  static long readLittleEndian(byte[] data, int offset, int bytes) {
    // Builds from the last byte down, so bytes 34 12 give 0x1234; with 8 bytes a set top bit gives
    // a negative value.
    long value = 0; for (int i = bytes - 1; i >= 0; i--) value = (value << 8) | (data[offset + i] & 0xffL); return value;
  }

  static void writeLittleEndian(byte[] data, int offset, long value, int bytes) {
    // Stores the low byte first and drops any bits beyond the given byte count.
    for (int i = 0; i < bytes; i++) { data[offset + i] = (byte) value; value >>>= 8; }
  }

  static int crc16Update(int crc, byte data) {
    crc ^= (data & 0xff) << 8;
    // MSB-first CRC-16 with polynomial 0x1021; e.g. crc16Update(0xffff, 0) returns 0xe1f0.
    for (int i = 0; i < 8; i++) crc = ((crc << 1) ^ ((crc & 0x8000) != 0 ? 0x1021 : 0)) & 0xffff;
    return crc;
  }

  static void renameOrThrow(File source, File target) throws IOException {
    // File.renameTo reports failure by returning false, which is turned into an exception here.
    if (!source.renameTo(target)) throw new IOException("保存固件失败");
  }
}
