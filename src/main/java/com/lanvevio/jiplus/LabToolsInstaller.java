/*
 * Installs a fixed set of native helper files described by a bundled JSON manifest. download
 * fetches one archive over HTTPS, checks its size and SHA-256 against the manifest, unpacks and
 * checks each listed entry in memory, and writes them into a files directory named after the
 * archive hash. isInstalled, the end of download and stageTools all call verifyInstalledFiles,
 * which re-hashes each listed file on disk. stageTools then copies four of those files through a
 * shell runner into a directory under /data/local/tmp that must be owned by uid 0, checks each
 * copy's hash there and returns the directory path.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class LabToolsInstaller {
  /**
   * The manifest's file name is appended to this base to form the download URL.
   */
  static final String baseUrl = "https://tools.example/library/theme-previews/cp-tools/";
  /**
   * Parsed once from a raw resource capped at 32768 bytes; the sha256, bytes, file and per-file
   * files entries are read from it.
   */
  final JSONObject manifest;
  /**
   * Named after the archive hash, so a manifest with a new hash installs into a fresh directory
   * instead of mixing with older files.
   */
  final File toolsDir;
  private final Context context;

  /**
   * Throws if the resource cannot be read or parsed, or if the manifest has no sha256.
   */
  LabToolsInstaller(Context context) throws Exception {
    this.context = context;
    try (InputStream input = context.getResources().openRawResource(R.raw.lab_native_package)) {
      manifest = new JSONObject(new String(SoundLibrary.readLimited(input, 32768),
          StandardCharsets.UTF_8));
    }
    toolsDir = new File(context.getFilesDir(), "lab-tools/" + manifest.getString("sha256"));
  }

  /**
   * Any failure, such as a missing file, a hash mismatch or a malformed manifest, reports not
   * installed.
   */
  boolean isInstalled() {
    try {
      verifyInstalledFiles();
      return true;
    } catch (Exception error) {
      return false;
    }
  }

  void download() throws Exception {
    // The declared archive size must lie between 1 byte and 16777216 bytes (16 MiB); it also
    // bounds the read below.
    int expected = manifest.getInt("bytes");
    if (expected < 1 || expected > 16777216)
      throw new IOException("工具包大小无效");
    URL url = new URL(baseUrl + manifest.getString("file"));
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    // Redirects are not followed, so any response other than 200 from this exact URL fails.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(30000);
    byte[] archive;
    try {
      // A declared Content-Length above the expected size fails early; an unknown length is -1 and
      // passes, which leaves readLimited to bound the read.
      if (connection.getResponseCode() != 200
          || connection.getContentLengthLong() > expected)
        throw new IOException("工具包下载失败");
      try (java.io.InputStream input = connection.getInputStream()) {
        archive = SoundLibrary.readLimited(input, expected);
      }
    } finally {
      connection.disconnect();
    }
    // Both the exact length and the hash must match before any entry is unpacked.
    if (archive.length != expected
        || !WavTrack.sha256Hex(archive).equals(manifest.getString("sha256")))
      throw new IOException("工具包与本版本指定摘要不同");
    JSONObject files = manifest.getJSONObject("files");
    Set<String> seen = new HashSet<>();
    Map<String, byte[]> contents = new HashMap<>();
    // Entries are held in memory until all of them pass, so a bad entry leaves nothing written.
    try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(archive))) {
      ZipEntry entry;
      while ((entry = input.getNextEntry()) != null) {
        String name = entry.getName();
        // Only flat, listed, non-duplicate entries are accepted.
        if (!files.has(name) || name.contains("/") || entry.isDirectory()
            || !seen.add(name)) throw new IOException("工具包条目不符");
        JSONObject info = files.getJSONObject(name);
        int expectedFile = info.getInt("bytes");
        // Each entry's size is held to the same 1 byte to 16 MiB range, and the read is bounded by
        // it.
        if (expectedFile < 1 || expectedFile > 16777216)
          throw new IOException("工具组件大小无效");
        byte[] unpacked = SoundLibrary.readLimited(input, expectedFile);
        if (unpacked.length != expectedFile || !WavTrack.sha256Hex(unpacked)
            .equals(info.getString("sha256")))
          throw new IOException("工具组件校验失败");
        contents.put(name, unpacked);
      }
    }
    // Together with the duplicate check, equal counts mean each listed file appeared exactly once.
    if (seen.size() != files.length()) throw new IOException("工具包缺少组件");
    if (!toolsDir.isDirectory() && !toolsDir.mkdirs())
      throw new IOException("无法保存工具包");
    // Each file is written through SoundLibrary.writeAtomic, and the final verification rereads
    // the written files from disk.
    for (Map.Entry<String, byte[]> file : contents.entrySet())
      SoundLibrary.writeAtomic(new File(toolsDir, file.getKey()), file.getValue());
    verifyInstalledFiles();
  }

  // Copies the tools into a root-owned temp directory and checks each copy's hash.
  String stageTools(ShellRunner shellRunner) throws Exception {
    // Fails before any shell work unless the local copies still match the manifest.
    verifyInstalledFiles();
    String dirPath = "/data/local/tmp/jiplus-cp-tools-"
        + manifest.getString("sha256");
    // The step aborts on any error, refuses a symlink at the path, and requires the directory to
    // be owned by uid 0 before limiting it to its owner with mode 700; umask 077 keeps new files
    // private.
    shellRunner.runForOutput(
        "set -e; umask 077; test ! -L " + dirPath + "; mkdir -p " + dirPath
            + "; test \"$(stat -c %u " + dirPath + ")\" = 0; chmod 700 "
            + dirPath, 10);
    // Only these four names are staged, and each must be listed in the manifest or getJSONObject
    // throws.
    for (String name : new String[]{"liblab_image.so", "liblab_fip.so",
        "liblab_fsck.so", "liblab_mkfs.so"}) {
      String expectedSha256 = manifest.getJSONObject("files")
          .getJSONObject(name).getString("sha256");
      String target = dirPath + "/" + name;
      // Each copy is refused if a symlink is in the way, re-hashed in place against the manifest,
      // and then made read and execute for its owner only (0500).
      shellRunner.runForOutput("set -e; test ! -L " + target + "; cp "
          + ShellRunner.quote(new File(toolsDir, name).toString()) + " " + target
          + "; test \"$(sha256sum " + target + " | cut -d ' ' -f 1)\" = "
          + expectedSha256 + "; chmod 0500 " + target, 30);
    }
    return dirPath;
  }

  /**
   * A missing file has length 0, which never equals a size that download accepts, so it fails
   * before any hashing.
   */
  private void verifyInstalledFiles() throws Exception {
    JSONObject files = manifest.getJSONObject("files");
    Iterator<String> names = files.keys();
    while (names.hasNext()) {
      String name = names.next();
      JSONObject info = files.getJSONObject(name);
      File file = new File(toolsDir, name);
      if (file.length() != info.getLong("bytes") || !CpImageFile.computeSha256(file)
          .equals(info.getString("sha256")))
        throw new IOException("工具包未下载或已损坏");
    }
  }
}
