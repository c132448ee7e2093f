/*
 * Builds a custom emoji firmware package in which one existing emoji's animation is replaced by
 * frames rendered from a user-chosen GIF. createThumbnail copies the picked content into the
 * upgrade directory, checks it through decodeMovie and leaves a 128×128 PNG preview next to
 * input.gif. parseEmojiList lists the replaceable emojis from the base package.
 * buildReplacementPack checks the base header against the expected version, renders the GIF into
 * an indexed JPEG frame file and rewrites the zip body that follows the 336-byte header. It swaps
 * in the edited emoji map, the bumped version text and the new frame entry, then patches sizes,
 * version strings and a CRC16 into the header and renames the result to sota-draft.arc.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; nothing is kept between calls except the files each method writes
 * into the given directories.
 */
final class EmojiPackager {
  /**
   * Pairs an id with a name; buildReplacementPack only accepts an entry whose id and name both
   * match one map-list item.
   */
  static final class EmojiEntry {

    final int emojiId;
    final String emojiName;

    EmojiEntry(int emojiId, String emojiName) {
      this.emojiId = emojiId;
      this.emojiName = emojiName;
    }
  }

  /**
   * Reads local/EmojiMapList.json from the base package and keeps items whose id is 1–99 and whose
   * name is 1–80 letters, digits or underscores. Other items are skipped, e.g. id 100 or the name
   * "happy face". An item lacking "id" or "name" makes org.json throw instead.
   */
  static List<EmojiEntry> parseEmojiList(File sotaFile) throws Exception {
    JSONObject root = new JSONObject(
      new String(readZipEntry(sotaFile, "local/EmojiMapList.json"), StandardCharsets.UTF_8)
    );
    JSONArray emojis = root.getJSONArray("data");
    List<EmojiEntry> result = new ArrayList<>();
    for (int i = 0; i < emojis.length(); i++) {
      JSONObject item = emojis.getJSONObject(i);
      int id = item.getInt("id");
      String name = item.getString("name");
      // The name pattern excludes slashes and dots, which matters because the name is later placed
      // inside a zip entry path.
      if (id < 1 || id > 99 || !name.matches("[A-Za-z0-9_]{1,80}")) continue;
      result.add(new EmojiEntry(id, name));
    }
    return result;
  }

  static EvaFirmwareUtils.FirmwareEntry buildReplacementPack(
    File baseSota,
    File gifSource,
    EmojiEntry entry,
    String baseVersion,
    File upgradeDir
  ) throws Exception {
    String[] header = EvaFirmwareUtils.readFirmwareHeader(baseSota);
    // The base must be of type "sota" and carry exactly baseVersion, since the new version is
    // derived from baseVersion and written over it.
    if (!header[0].equals("sota") || !header[1].equals(baseVersion)) {
      throw new IOException("表情底包与机器人当前版本不一致，请先同步官方表情资源");
    }

    Movie movie = decodeMovie(gifSource);
    String version = EvaFirmwareUtils.nextVersion(baseVersion);
    // The package starts with a 336-byte header followed by the zip body.
    byte[] firmwareHeader = new byte[336];
    try (InputStream input = new FileInputStream(baseSota)) {
      EvaFirmwareUtils.readFully(input, firmwareHeader);
    }

    JSONObject emojiRoot = new JSONObject(
      new String(readZipEntry(baseSota, "local/EmojiMapList.json"), StandardCharsets.UTF_8)
    );
    JSONArray mapList = emojiRoot.getJSONArray("data");
    // The loop does not stop at the first match, so every item with the same id and name gets type
    // 1.
    boolean original = false;
    for (int i = 0; i < mapList.length(); i++) {
      JSONObject item = mapList.getJSONObject(i);
      if (item.getInt("id") == entry.emojiId && item.getString("name").equals(entry.emojiName)) {
        original = true;
        item.put("type", 1);
      }
    }
    // The id range is checked again because the entry need not come from parseEmojiList.
    if (!original || entry.emojiId < 1 || entry.emojiId > 99) {
      throw new IOException("未找到可替换的原版表情");
    }
    // Parsing the JSON a second time keeps any other top-level fields; only "data" is swapped for
    // the edited array.
    JSONObject newEmojiRoot = new JSONObject(
      new String(readZipEntry(baseSota, "local/EmojiMapList.json"), StandardCharsets.UTF_8)
    );
    newEmojiRoot.put("data", mapList);

    File frames = new File(upgradeDir, "frames.tmp");
    File body = new File(upgradeDir, "sota-body.tmp");
    File customSota = new File(upgradeDir, "custom.tmp");
    File output = new File(upgradeDir, "sota-draft.arc");
    String mergedEntryName = "local/emoji/jpg_merge/" + entry.emojiName + "/" + entry.emojiName + "_merged.dat";
    try {
      // Frames are rendered first so the finished frame file can be appended as the last zip
      // entry.
      renderFrames(movie, frames);

      try (
        InputStream in = new FileInputStream(baseSota);
        OutputStream out = new FileOutputStream(body)
      ) {
        // Skips the fixed header so ZipInputStream starts at the zip body.
        EvaFirmwareUtils.skipFully(in, 336L);
        try (
          ZipInputStream zipInput = new ZipInputStream(in);
          ZipOutputStream zipOutput = new ZipOutputStream(out)
        ) {
          ZipEntry zipEntry;
          Set<String> names = new HashSet<>();
          while ((zipEntry = zipInput.getNextEntry()) != null) {
            String name = zipEntry.getName();
            // Duplicate names abort the build, so no base entry is silently written twice.
            if (!names.add(name)) throw new IOException("底包含重复文件");
            // The old merged frame entry is dropped here and a new one is appended after the loop,
            // leaving exactly one.
            if (name.equals(mergedEntryName)) continue;
            // Only the name is carried over, so the size, CRC and method are recomputed by
            // ZipOutputStream rather than copied.
            zipOutput.putNextEntry(new ZipEntry(name));
            if (name.equals("local/EmojiMapList.json")) {
              zipOutput.write(newEmojiRoot.toString().getBytes(StandardCharsets.UTF_8));
            } else if (name.equals("version.txt")) {
              ByteArrayOutputStream textBuffer = new ByteArrayOutputStream();
              // version.txt is buffered in memory with a 64 KiB cap before its VERSION line is
              // checked and rewritten.
              EvaFirmwareUtils.copyLimited(zipInput, textBuffer, 64L * 1024L);
              String versionText = textBuffer.toString("UTF-8");
              if (!versionText.contains("VERSION=" + baseVersion)) {
                throw new IOException("底包版本内容不一致");
              }
              zipOutput.write(versionText.replace("VERSION=" + baseVersion, "VERSION=" + version)
                .getBytes(StandardCharsets.UTF_8));
            } else {
              EvaFirmwareUtils.copyLimited(zipInput, zipOutput, 128L * 1024L * 1024L);
            }
            zipOutput.closeEntry();
          }
          zipOutput.putNextEntry(new ZipEntry(mergedEntryName));
          try (InputStream gif = new FileInputStream(frames)) {
            EvaFirmwareUtils.copyLimited(gif, zipOutput, 32L * 1024L * 1024L);
          }
          zipOutput.closeEntry();
        }
      }

      // The body is measured only after the ZipOutputStream has closed, because closing writes the
      // central directory.
      long bodySize = body.length();
      if (bodySize + 336L > 64L * 1024L * 1024L) {
        throw new IOException("生成的表情包过大");
      }
      // Patch sizes, version strings and checksum in the header for the new body.
      EvaFirmwareUtils.writeLittleEndian(firmwareHeader, 0x20, bodySize + 336L, 8);
      // Besides total length at 0x20, three fields hold body size plus 256; a 1,000,000-byte body
      // gives 1,000,336 at 0x20 and 1,000,256 in the other three.
      EvaFirmwareUtils.writeLittleEndian(firmwareHeader, 0x44, 256L + bodySize, 4);
      EvaFirmwareUtils.writeLittleEndian(firmwareHeader, 0xb4, 256L + bodySize, 4);
      EvaFirmwareUtils.writeLittleEndian(firmwareHeader, 0xa8, 256L + bodySize, 8);
      // Each 16-byte version slot is zeroed before copying. At 0x140 the slot ends exactly at byte
      // 336, so a version longer than 16 ASCII bytes makes arraycopy throw.
      for (int offset : new int[] { 0x70, 0x140 }) {
        Arrays.fill(firmwareHeader, offset, offset + 16, (byte) 0);
        byte[] versionBytes = version.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(versionBytes, 0, firmwareHeader, offset, versionBytes.length);
      }
      // The CRC starts at 0xffff and covers only the body bytes, not the header.
      int crc = 0xffff;
      try (InputStream in = new FileInputStream(body)) {
        byte[] buffer = new byte[32 * 1024];
        for (int read; (read = in.read(buffer)) != -1;) {
          for (int i = 0; i < read; i++) crc = EvaFirmwareUtils.crc16Update(crc, buffer[i]);
        }
      }
      EvaFirmwareUtils.writeLittleEndian(firmwareHeader, 0xa0, crc, 8);

      try (
        OutputStream out = new FileOutputStream(customSota);
        InputStream in = new FileInputStream(body)
      ) {
        // The patched header goes first and the body is copied after it, matching the layout
        // readZipEntry skips over.
        out.write(firmwareHeader);
        EvaFirmwareUtils.copyLimited(in, out, 64L * 1024L * 1024L);
      }
      // The return value is ignored. The finished file is read back before the rename, so anything
      // this call rejects never becomes the output.
      EvaFirmwareUtils.readFirmwareHeader(customSota);
      EvaFirmwareUtils.renameOrThrow(customSota, output);
      return new EvaFirmwareUtils.FirmwareEntry("sota", version, output, true, baseVersion);
    } finally {
      // Temporary files are deleted on success and on failure; only the renamed output is kept.
      frames.delete();
      body.delete();
      customSota.delete();
    }
  }

  /**
   * Streams the zip body and returns the first entry with the given name, capped at 1 MiB. If none
   * matches, it throws. Each call reopens and rescans the whole file.
   */
  static byte[] readZipEntry(File sotaFile, String targetName) throws Exception {
    try (InputStream in = new FileInputStream(sotaFile)) {
      EvaFirmwareUtils.skipFully(in, 336L);
      try (ZipInputStream zip = new ZipInputStream(in)) {
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
          if (!entry.getName().equals(targetName)) continue;
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          EvaFirmwareUtils.copyLimited(zip, output, 1024L * 1024L);
          return output.toByteArray();
        }
      }
    }
    throw new IOException("表情底包缺少 " + targetName);
  }

  // Writes an index (index size, frame count, then offset and length per frame)
  // followed by one rotated JPEG per 40 ms of the animation.
  private static void renderFrames(Movie movie, File target) throws Exception {
    // Frames are taken every 40 ms, rounded up: a 1000 ms GIF gives 25 frames and a 1001 ms GIF
    // gives 26.
    int total = (movie.duration() + 39) / 40;
    // The index holds two 4-byte header fields plus 8 bytes per frame, e.g. 8 + 25 × 8 = 208
    // bytes.
    int indexSize = 8 + total * 8;
    // Each frame is drawn landscape (448×384) and then copied rotated into the portrait bitmap
    // (384×448) that is encoded.
    Bitmap top = Bitmap.createBitmap(448, 384, Bitmap.Config.ARGB_8888);
    Bitmap bottom = Bitmap.createBitmap(384, 448, Bitmap.Config.ARGB_8888);
    Canvas left = new Canvas(top);
    Canvas right = new Canvas(bottom);
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    try (RandomAccessFile out = new RandomAccessFile(target, "rw")) {
      long offset = indexSize;
      // Reserving the index area first makes the first JPEG start right after it.
      out.setLength(offset);
      byte[] index = new byte[indexSize];
      EvaFirmwareUtils.writeLittleEndian(index, 0, offset, 4);
      EvaFirmwareUtils.writeLittleEndian(index, 4, total, 4);

      for (int i = 0; i < total; i++) {
        // A per-frame interrupt check lets a cancelled build stop early. The finally block still
        // recycles both bitmaps.
        if (Thread.currentThread().isInterrupted()) throw new IOException("已取消制作");
        // Samples the middle of each 40 ms slot, clamped to the last millisecond: with 1000 ms,
        // frame 24 uses 980.
        movie.setTime(Math.min(movie.duration() - 1, i * 40 + 20));
        left.drawColor(Color.BLACK);
        int saved = left.save();
        // Fits the GIF inside 448×384 and centres it; a 224×112 GIF scales by 2 to 448×224 with an
        // 80-pixel top offset.
        float scale = Math.min(448f / movie.width(), 384f / movie.height());
        left.translate((448 - movie.width() * scale) / 2f, (384 - movie.height() * scale) / 2f);
        left.scale(scale, scale);
        movie.draw(left, 0, 0, paint);
        left.restoreToCount(saved);

        right.drawColor(Color.BLACK);
        saved = right.save();
        // Translating and then rotating by 90 maps (x, y) in the landscape bitmap to (384 − y, x),
        // filling the portrait bitmap exactly.
        right.translate(384, 0);
        right.rotate(90);
        right.drawBitmap(top, 0, 0, paint);
        right.restoreToCount(saved);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bottom.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        byte[] bytes = jpeg.toByteArray();
        out.seek(offset);
        out.write(bytes);
        // Each index slot stores the JPEG's file offset and its byte length.
        EvaFirmwareUtils.writeLittleEndian(index, 8 + i * 8, offset, 4);
        EvaFirmwareUtils.writeLittleEndian(index, 12 + i * 8, bytes.length, 4);
        offset += bytes.length;
      }
      // The index is written last because the offsets and lengths are known only after every frame
      // is written.
      out.seek(0);
      out.write(index);
    } finally {
      top.recycle();
      bottom.recycle();
    }
  }

  /**
   * Copies the picked content (at most 2 MiB) to input.tmp and validates it as a GIF. It then
   * writes a 128×128 first-frame preview to input.png and returns the file renamed to input.gif.
   */
  static File createThumbnail(Context context, Uri source) throws Exception {
    File directory = EvaFirmwareUtils.getUpgradeDir(context);
    File temporary = new File(directory, "input.tmp");
    File prepared = new File(directory, "input.gif");
    try {
      try (
        InputStream in = context.getContentResolver().openInputStream(source);
        OutputStream out = new FileOutputStream(temporary)
      ) {
        // openInputStream can return null; try-with-resources skips closing a null resource, so
        // the explicit check is what reports it.
        if (in == null) throw new IOException("无法读取图片");
        EvaFirmwareUtils.copyLimited(in, out, 2L * 1024L * 1024L);
      }
      Movie movie = decodeMovie(temporary);
      Bitmap preview = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(preview);
      float scale = Math.min(128f / movie.width(), 128f / movie.height());
      canvas.translate((128 - movie.width() * scale) / 2f, (128 - movie.height() * scale) / 2f);
      canvas.scale(scale, scale);
      movie.setTime(0);
      movie.draw(canvas, 0, 0);
      try (OutputStream out = new FileOutputStream(new File(directory, "input.png"))) {
        preview.compress(Bitmap.CompressFormat.PNG, 100, out);
      } finally {
        preview.recycle();
      }
      // The rename follows decoding and the preview, so a file that fails either step never
      // becomes input.gif.
      EvaFirmwareUtils.renameOrThrow(temporary, prepared);
      return prepared;
    } finally {
      temporary.delete();
    }
  }

  /**
   * Checks are ordered from cheapest to costliest: file size, the GIF87a/GIF89a signature, a block
   * walk, then a full Movie decode bounded to 1–512 pixels and 100–6000 ms.
   */
  static Movie decodeMovie(File source) throws Exception {
    if (source.length() > 2L * 1024L * 1024L) throw new IOException("GIF 超过 2 MB");
    byte[] signature = new byte[6];
    try (InputStream in = new FileInputStream(source)) {
      EvaFirmwareUtils.readFully(in, signature);
    }
    if (!new String(signature, StandardCharsets.US_ASCII).matches("GIF8[79]a")) {
      throw new IOException("请选择 GIF 动图");
    }
    validateGif(source);
    Movie movie;
    try (InputStream in = new FileInputStream(source)) {
      movie = Movie.decodeStream(in);
    }
    // Movie.decodeStream returns null when it cannot decode the stream.
    if (
      movie == null ||
      movie.width() < 1 ||
      movie.height() < 1 ||
      movie.width() > 512 ||
      movie.height() > 512 ||
      movie.duration() < 100 ||
      movie.duration() > 6_000
    ) {
      throw new IOException("请选择不超过 512×512、6 秒、2 MB 的 GIF");
    }
    return movie;
  }

  // Walks the GIF block structure to check canvas size, frame bounds, frame count and total duration.
  private static void validateGif(File source) throws Exception {
    try (InputStream in = new BufferedInputStream(new FileInputStream(source))) {
      byte[] header = new byte[13];
      EvaFirmwareUtils.readFully(in, header);
      long width = EvaFirmwareUtils.readLittleEndian(header, 6, 2);
      long height = EvaFirmwareUtils.readLittleEndian(header, 8, 2);
      if (width < 1 || height < 1 || width > 512 || height > 512) {
        throw new IOException("GIF 分辨率过大");
      }
      int packed = header[10] & 255;
      if ((packed & 0x80) != 0) {
        // A global colour table holds 3 × 2^(n+1) bytes; n = 7 gives 768 bytes to skip.
        EvaFirmwareUtils.skipFully(in, 3L * (1 << ((packed & 7) + 1)));
      }
      int frames = 0;
      long duration = 0;
      // Frames without a graphic control block count as 100 ms.
      int delayMs = 100;
      for (;;) {
        int block = in.read();
        // At end of stream read() returns −1, which fails the image-descriptor check below rather
        // than looping forever.
        if (block == 0x3b) break;
        if (block == 0x21) {
          int label = in.read();
          if (label == 0xf9) {
            if (in.read() != 4) throw new IOException("GIF 控制块无效");
            byte[] control = new byte[4];
            EvaFirmwareUtils.readFully(in, control);
            // GIF delays are in hundredths of a second: 5 becomes 50 ms, and values under 20 ms
            // are treated as 100 ms.
            delayMs = (int) EvaFirmwareUtils.readLittleEndian(control, 1, 2) * 10;
            if (delayMs < 20) delayMs = 100;
            if (in.read() != 0) throw new IOException("GIF 控制块不完整");
          } else {
            skipChunks(in);
          }
          continue;
        }
        if (block != 0x2c) throw new IOException("GIF 文件不完整");
        byte[] image = new byte[9];
        EvaFirmwareUtils.readFully(in, image);
        long left = EvaFirmwareUtils.readLittleEndian(image, 0, 2);
        long top = EvaFirmwareUtils.readLittleEndian(image, 2, 2);
        long frameWidth = EvaFirmwareUtils.readLittleEndian(image, 4, 2);
        long frameHeight = EvaFirmwareUtils.readLittleEndian(image, 6, 2);
        // Each frame rectangle must lie inside the logical screen declared in the header.
        if (left + frameWidth > width || top + frameHeight > height) {
          throw new IOException("GIF 帧超出画布");
        }
        // A frame adds the delay pending from its control block; more than 150 frames or over 6000
        // ms in total is rejected.
        if (++frames > 150 || (duration += delayMs) > 6_000) {
          throw new IOException("GIF 帧数或时长过大");
        }
        packed = image[8] & 255;
        if ((packed & 0x80) != 0) EvaFirmwareUtils.skipFully(in, 3L * (1 << ((packed & 7) + 1)));
        int minCodeSize = in.read();
        // The LZW minimum code size must be 2 to 8.
        if (minCodeSize < 2 || minCodeSize > 8) throw new IOException("GIF 数据无效");
        skipChunks(in);
        // Resets the delay so a control block applies only to the frame that follows it.
        delayMs = 100;
      }
      // At least two image descriptors are required, so still images are refused.
      if (frames < 2) throw new IOException("请选择包含多帧的 GIF 动图");
    }
  }

  // Skips GIF data sub-blocks up to the zero-length terminator.
  private static void skipChunks(InputStream in) throws IOException {
    int size;
    while ((size = in.read()) > 0) EvaFirmwareUtils.skipFully(in, size);
    // A size of −1 means the stream ended before the zero-length terminator, which is reported as
    // EOFException.
    if (size < 0) throw new EOFException();
  }
}
