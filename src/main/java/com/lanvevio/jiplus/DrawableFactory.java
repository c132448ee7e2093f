/*
 * Builds the stage backdrops and card backgrounds, choosing among classic, soft and glass card
 * styles and blur, solid and photo backdrops from string settings read through
 * DeviceRepository.getStartxString, with unknown values normalized to blur or classic. On the
 * backdrop path, createStageBackground reads the night-mode bit and createBackdropDrawable picks
 * by style. For blur, loadBlurBitmap decodes one resource per light/dark mode into static fields
 * under a lock, and BlurBackdropDrawable crops it to the center. On the card path,
 * createLayeredCard returns null for classic, otherwise it pairs layerColor with buildLayerSpec in
 * a GlassCardDrawable. createCardDrawable and createCardOrFallback fall back to a
 * GradientDrawable.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

final class DrawableFactory {
  /** 舞台卡片样式：原版 / 柔光 / 玻璃 */
  static final String STYLE_CLASSIC = "classic";
  static final String STYLE_SOFT = "soft";
  static final String STYLE_GLASS = "glass";
  /** 卡片层级 0-7 */
  static final int LAYER_0 = 0, LAYER_1 = 1, LAYER_2 = 2, LAYER_3 = 3,
      LAYER_4 = 4, LAYER_5 = 5, LAYER_6 = 6, LAYER_7 = 7;

  /**
   * Preference key for the card style, read by getCardStyle with classic as the default.
   */
  static final String STAGE_CARD_STYLE_KEY = "stage_card_style";
  /** 舞台背景：模糊图 / 纯色 / 原图 */
  static final String STYLE_BLUR = "blur";
  static final String STYLE_SOLID = "solid";
  static final String STYLE_PHOTO = "photo";
  /**
   * Preference key for the backdrop style, read by getBackdropStyle with blur as the default.
   */
  static final String STAGE_BACKDROP_KEY = "stage_backdrop";
  /**
   * Decoded bitmaps shared by every BlurBackdropDrawable, one per mode; they are read and written
   * only inside the synchronized loadBlurBitmap, which decodes again when the field is null or
   * recycled.
   */
  private static Bitmap blurLightBitmap;
  private static Bitmap blurDarkBitmap;
  private DrawableFactory() {}

  /** 舞台背景样式，默认模糊图 */
  static String getBackdropStyle(Context context) {
    // A null context yields blur without reading storage; a stored value still passes through
    // normalizeBackdrop.
    String style = context == null ? STYLE_BLUR
        : DeviceRepository.getStartxString(context, STAGE_BACKDROP_KEY, STYLE_BLUR);
    return normalizeBackdrop(style);
  }

  /**
   * Any value other than photo or solid, null included, maps to blur, so callers only ever see the
   * three styles; equals is called on the constant, which keeps null input safe.
   */
  static String normalizeBackdrop(String style) {
    if (STYLE_PHOTO.equals(style) || STYLE_SOLID.equals(style)) {
      return style;
    }
    return STYLE_BLUR;
  }

  /** 舞台纯色背景色 */
  static int getBackdropColor(boolean dark) {
    // Also serves as the fallback color inside BlurBackdropDrawable when the bitmap cannot be
    // drawn.
    return dark ? 0xFF0D0F13 : 0xFFF2F4F7;
  }

  /**
   * Unknown values get the blur label, matching what normalizeBackdrop falls back to.
   */
  static String styleLabel(String style) {
    if (STYLE_PHOTO.equals(style)) {
      return "原图";
    }
    if (STYLE_SOLID.equals(style)) {
      return "纯色";
    }
    return "模糊图";
  }

  /**
   * 背景图：按设置选模糊图 / 纯色；原图返回 null，由上层回退 bg_wave。
   */
  static Drawable createBackdropDrawable(Context context, boolean dark) {
    String style = getBackdropStyle(context);
    if (STYLE_PHOTO.equals(style)) {
      return null;
    }
    // If the blur bitmap fails to decode, this falls through to the solid color, so only the photo
    // style returns null.
    if (STYLE_BLUR.equals(style)) {
      Bitmap bitmap = loadBlurBitmap(context, dark);
      if (bitmap != null) {
        return new BlurBackdropDrawable(bitmap, getBackdropColor(dark));
      }
    }
    return new ColorDrawable(getBackdropColor(dark));
  }

  /** 按当前深浅色模式取舞台背景，原图样式用 bg_wave */
  static Drawable createStageBackground(Context context) {
    // Dark only when the masked uiMode equals UI_MODE_NIGHT_YES, so NIGHT_NO or an undefined night
    // mode gives the light backdrop; unlike getBackdropStyle, this needs a non-null context.
    Drawable drawable = createBackdropDrawable(context,
        (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES);
    return drawable == null ? context.getDrawable(R.drawable.bg_wave) : drawable;
  }

  /** 模糊图按深浅色各缓存一份 */
  private static synchronized Bitmap loadBlurBitmap(Context context, boolean dark) {
    // The cache is indexed by mode, so switching between light and dark keeps both bitmaps once
    // they are loaded.
    Bitmap cached = dark ? blurDarkBitmap : blurLightBitmap;
    if (cached != null && !cached.isRecycled()) {
      return cached;
    }
    Bitmap bitmap = null;
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // inScaled false decodes at the resource's pixel size without density scaling, so the crop
      // in onBoundsChange works on the real bitmap dimensions.
      options.inScaled = false;
      bitmap = BitmapFactory.decodeResource(context.getResources(),
          dark ? R.drawable.bg_stage_blur_dark : R.drawable.bg_stage_blur, options);
    } catch (OutOfMemoryError ignored) {
      // 图片层只是观感，失败时交给纯色
    }
    // A null result is stored too; because the cache check requires non-null, the next call tries
    // decoding again.
    if (dark) {
      blurDarkBitmap = bitmap;
    } else {
      blurLightBitmap = bitmap;
    }
    return bitmap;
  }

  /**
   * 模糊图背景：等比缩放取居中裁剪区铺满，图片不可用时画纯色。
   */
  static final class BlurBackdropDrawable extends Drawable {
    /**
     * The bitmap is held from the static cache and shared, so this drawable only checks isRecycled
     * and never recycles it.
     */
    private final Bitmap bitmap;
    private final int fallbackColor;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /**
     * Stays empty until a valid bounds change; an empty rect makes draw paint the fallback color.
     */
    private final Rect sourceRect = new Rect();

    BlurBackdropDrawable(Bitmap bitmap, int fallbackColor) {
      this.bitmap = bitmap;
      this.fallbackColor = fallbackColor;
    }

    /**
     * Crops the bitmap to the bounds' aspect ratio around its center. For example, a 1000x500
     * bitmap in 800x800 bounds gives scale max(0.8, 1.6) = 1.6, sw = min(1000, round(500)) = 500,
     * sh = min(500, 500) = 500, left 250 and top 0, so the source is (250, 0, 750, 500).
     */
    @Override protected void onBoundsChange(Rect bounds) {
      super.onBoundsChange(bounds);
      int bw = bitmap.getWidth();
      int bh = bitmap.getHeight();
      // Empty bounds or a zero-sized bitmap leave sourceRect as it was, which avoids dividing by a
      // zero scale.
      if (bounds.isEmpty() || bw <= 0 || bh <= 0) {
        return;
      }
      // Taking the larger ratio scales the bitmap to cover both dimensions, and the excess on one
      // axis is cropped; the min calls keep rounding from reaching past the bitmap edge.
      float scale = Math.max(bounds.width() / (float) bw, bounds.height() / (float) bh);
      int sw = Math.min(bw, Math.round(bounds.width() / scale));
      int sh = Math.min(bh, Math.round(bounds.height() / scale));
      int left = (bw - sw) / 2;
      int top = (bh - sh) / 2;
      sourceRect.set(left, top, left + sw, top + sh);
    }

    @Override public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      if (bitmap.isRecycled() || sourceRect.isEmpty()) {
        canvas.drawColor(fallbackColor);
        return;
      }
      // Maps the cropped source onto the whole bounds, with filtering and dithering from the paint
      // flags.
      canvas.drawBitmap(bitmap, sourceRect, bounds, paint);
    }

    @Override public void setAlpha(int alpha) {
      paint.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
      paint.setColorFilter(colorFilter);
    }

    @Override public int getOpacity() {
      return PixelFormat.OPAQUE;
    }
  }

  /**
   * 卡片背景：非原版样式走分层卡片，原版退回带描边的 GradientDrawable。
   */
  static Drawable createCardDrawable(Context context, float radius, boolean dark) {
    // Layer 1 is tried first; only the classic style returns null here, and then the plain
    // GradientDrawable is built.
    Drawable layered = createLayeredCard(context, LAYER_1, radius, dark);
    if (layered != null) {
      return layered;
    }
    GradientDrawable card = new GradientDrawable();
    card.setColor(cardFillColor(dark));
    card.setCornerRadius(radius);
    // The border is drawn only in light mode with a context. Its width is the density rounded and
    // at least 1 px, for example 3 px at density 2.75 and 1 px at density 0.75.
    if (!dark && context != null) {
      card.setStroke(Math.max(1, Math.round(context.getResources().getDisplayMetrics().density)), borderColor(false));
    }
    return card;
  }

  static int cardFillColor(boolean dark) {
    return dark ? 0xFF1A1E26 : 0xFFFFFFFF;
  }

  /**
   * 各层填充色：层5/6 用主题色加固定透明度，其余按样式与深浅色取固定色。
   */
  private static int layerColor(Context context, int layer, boolean glass, boolean dark) {
    // Strips the accent's alpha byte so a fixed alpha can be OR-ed in. For example, accent
    // 0xFF3366CC on soft light layer 5 gives 0xEB3366CC.
    int rgb = ThemeColors.getAccentColor(context) & 0x00FFFFFF;
    if (layer == LAYER_5) {
      int alpha = dark ? (glass ? 0xB3 : 0xE0) : (glass ? 0xD1 : 0xEB);
      return rgb | (alpha << 24);
    }
    if (layer == LAYER_6) {
      int alpha = dark ? (glass ? 0x33 : 0x40) : (glass ? 0x3D : 0x4A);
      return rgb | (alpha << 24);
    }
    // Every other layer ignores the accent: glass uses white with a per-layer alpha, while soft
    // uses fixed colors per mode. Layer 1 and unknown layers take the default branch.
    if (glass) {
      if (dark) {
        return switch (layer) {
          case LAYER_0 -> 0x14FFFFFF;
          case LAYER_2 -> 0x26FFFFFF;
          case LAYER_3 -> 0x14FFFFFF;
          case LAYER_4 -> 0x2EFFFFFF;
          case LAYER_7 -> 0x2BFFFFFF;
          default -> 0x13FFFFFF;
        };
      }
      return switch (layer) {
        case LAYER_0 -> 0x47FFFFFF;
        case LAYER_2 -> 0x8CFFFFFF;
        case LAYER_3 -> 0x42FFFFFF;
        case LAYER_4 -> 0xA6FFFFFF;
        case LAYER_7 -> 0xE6FFFFFF;
        default -> 0x6BFFFFFF;
      };
    }
    if (dark) {
      return switch (layer) {
        case LAYER_0 -> 0xFF14171D;
        case LAYER_2 -> 0xFF2A303A;
        case LAYER_3 -> 0xFF1E222A;
        case LAYER_4 -> 0xFF232831;
        case LAYER_7 -> 0xFF252A33;
        default -> 0xFF1C2028;
      };
    }
    return switch (layer) {
      case LAYER_0 -> 0xBFFFFFFF;
      case LAYER_2 -> 0xFFF1F3F6;
      case LAYER_3 -> 0xFFE9ECF0;
      case LAYER_4 -> 0xFFFFFFFF;
      case LAYER_7 -> 0xFFFFFFFF;
      default -> 0xF2FFFFFF;
    };
  }

  /** 外描边透明度，以及各圈描边的宽度与透明度 */
  private static final class LayerSpec {
    final int alpha;          // 外轮廓描边
    final float[] widths;     // 各圈描边宽度（dp）
    final int[] alphas;
    LayerSpec(int alpha, float[] widths, int[] alphas) {
      this.alpha = alpha;
      this.widths = widths;
      this.alphas = alphas;
    }
  }

  /**
   * Glass ignores the layer and always yields five rings, while soft yields three rings and raises
   * the outline alpha for layers 5 and 6. Widths ascend in both, which the ring trimming in
   * GlassCardDrawable relies on.
   */
  private static LayerSpec buildLayerSpec(boolean glass, boolean dark, int layer) {
    if (glass) {
      int outline = dark ? 0x78 : 0xEB;
      float[] widths = {1.2f, 2.4f, 3.6f, 4.8f, 6.0f};
      int[] alphas = dark
          ? new int[] {44, 22, 12, 7, 4}
          : new int[] {105, 54, 29, 16, 9};
      return new LayerSpec(outline, widths, alphas);
    }
    boolean frame = (layer == LAYER_5 || layer == LAYER_6);
    int outline = dark ? (frame ? 0x6E : 0x60) : (frame ? 0xBE : 0xAF);
    float[] widths = {1.2f, 2.4f, 4.0f};
    int[] alphas = dark
        ? new int[] {40, 20, 10}
        : new int[] {95, 48, 24};
    return new LayerSpec(outline, widths, alphas);
  }

  /** 无填充的分层卡片，只画描边；原版样式返回 null */
  static Drawable createGlassCard(Context context, float radius, boolean dark) {
    String style = getCardStyle(context);
    if (STYLE_CLASSIC.equals(style)) {
      return null;
    }
    LayerSpec spec = buildLayerSpec(STYLE_GLASS.equals(style), dark, LAYER_1);
    return new GlassCardDrawable(context, Color.TRANSPARENT, radius, spec);
  }

  /**
   * 分层卡片：圆角填充 + 由外向内的多圈白色描边 + 外轮廓描边。
   */
  static final class GlassCardDrawable extends Drawable {
    /**
     * Holds the ARGB fill color from layerColor, or Color.TRANSPARENT from createGlassCard, which
     * disables the fill pass.
     */
    private final int layerMode;
    private final float cornerRadius;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint[] ringPaints;  // 各圈描边（绘制时反序）
    private final RectF boundsF = new RectF();
    private int alpha = 255;

    GlassCardDrawable(Context context, int layerMode, float cornerRadius, LayerSpec spec) {
      this.layerMode = layerMode;
      this.cornerRadius = Math.max(0f, cornerRadius);
      float density = context.getResources().getDisplayMetrics().density;
      fillPaint.setStyle(Paint.Style.FILL);
      fillPaint.setColor(layerMode);
      strokePaint.setStyle(Paint.Style.STROKE);
      // The outline is 0.35 dp but at least 1 px, for example 1.05 px at density 3.
      strokePaint.setStrokeWidth(Math.max(1f, 0.35f * density));
      strokePaint.setColor(Color.argb(spec.alpha, 255, 255, 255));
      // 只保留宽度不超过半个圆角的圈，至少保留一圈
      float edgeBand = this.cornerRadius * 0.5f;
      int ringCount = 0;
      for (float width : spec.widths) {
        if (ringCount == 0 || width * density <= edgeBand) {
          ringCount++;
        }
      }
      ringPaints = new Paint[ringCount];
      for (int i = 0; i < ringCount; i++) {
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(spec.widths[i] * density);
        ring.setColor(Color.argb(spec.alphas[i], 255, 255, 255));
        ringPaints[i] = ring;
      }
    }

    /** 按内缩量求圆角半径，限制在 0 与半边长之间 */
    private float clampRadius(float inset) {
      float maxRadius = Math.min(boundsF.width(), boundsF.height()) / 2f;
      return Math.max(0f, Math.min(cornerRadius - inset, maxRadius));
    }

    @Override public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      if (bounds.width() <= 0 || bounds.height() <= 0) {
        return;
      }
      if (layerMode != Color.TRANSPARENT) {
        boundsF.set(bounds);
        float radius = clampRadius(0f);
        canvas.drawRoundRect(boundsF, radius, radius, fillPaint);
      }
      // Draws from the last ring to the first, so wider, fainter rings go down first and narrower,
      // brighter ones land on top. Each is inset by half its stroke width so the stroke stays
      // inside the bounds, and rings that collapse the rect are skipped.
      for (int i = ringPaints.length - 1; i >= 0; i--) {
        Paint ring = ringPaints[i];
        float inset = ring.getStrokeWidth() / 2f;
        boundsF.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
        if (boundsF.width() <= 0 || boundsF.height() <= 0) {
          continue;
        }
        float radius = clampRadius(inset);
        canvas.drawRoundRect(boundsF, radius, radius, ring);
      }
      // The thin outline is drawn last, on top of the fill and the rings.
      float inset = strokePaint.getStrokeWidth() / 2f;
      boundsF.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
      if (boundsF.width() > 0 && boundsF.height() > 0) {
        float radius = clampRadius(inset);
        canvas.drawRoundRect(boundsF, radius, radius, strokePaint);
      }
    }

    @Override public int getAlpha() {
      return alpha;
    }

    /**
     * Scales the fill color's own alpha instead of replacing it; rings and outline keep their
     * alpha. For example, fill alpha 0xEB (235) with alpha 128 gives round(117.96) = 118. The
     * unsigned shift keeps the top byte positive.
     */
    @Override public void setAlpha(int alpha) {
      if (this.alpha == alpha) {
        return;
      }
      this.alpha = alpha;
      // 只有填充色跟随 alpha
      fillPaint.setAlpha(Math.round((layerMode >>> 24) * alpha / 255f));
      invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
      // 忽略颜色滤镜
    }

    @Override public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }

    /**
     * No intrinsic size, so the drawable takes whatever bounds its view assigns.
     */
    @Override public int getIntrinsicWidth() {
      return -1;
    }

    @Override public int getIntrinsicHeight() {
      return -1;
    }

    /**
     * Supplies a rounded-rect outline with the radius capped at half the shorter side, and sets
     * outline alpha to 0, which the framework uses to scale any cast shadow.
     */
    @Override public void getOutline(Outline outline) {
      Rect bounds = getBounds();
      if (bounds.isEmpty()) {
        return;
      }
      outline.setRoundRect(bounds, Math.min(cornerRadius, Math.min(bounds.width(), bounds.height()) / 2f));
      outline.setAlpha(0f);
    }
  }

  /**
   * A null context or any unknown stored value yields classic.
   */
  static String getCardStyle(Context context) {
    String style = context == null ? STYLE_CLASSIC
        : DeviceRepository.getStartxString(context, STAGE_CARD_STYLE_KEY, STYLE_CLASSIC);
    return STYLE_SOFT.equals(style) || STYLE_GLASS.equals(style) ? style : STYLE_CLASSIC;
  }

  static boolean usesStyledCard(Context context) {
    return !STYLE_CLASSIC.equals(getCardStyle(context));
  }

  static String styleName(String style) {
    if (STYLE_GLASS.equals(style)) {
      return "玻璃";
    }
    if (STYLE_SOFT.equals(style)) {
      return "柔光";
    }
    return "原版";
  }

  /**
   * Tries layer 7 first; for classic it goes through createCardDrawable, which tries layer 1, gets
   * null again and builds the GradientDrawable.
   */
  static Drawable createCardOrFallback(Context context, float radius, boolean dark) {
    Drawable layered = createLayeredCard(context, LAYER_7, radius, dark);
    return layered == null ? createCardDrawable(context, radius, dark) : layered;
  }

  /**
   * 按层级与当前卡片样式生成分层卡片；原版样式返回 null。
   */
  static Drawable createLayeredCard(Context context, int layer, float radius, boolean dark) {
    String style = getCardStyle(context);
    if (STYLE_CLASSIC.equals(style)) {
      return null;
    }
    boolean glass = STYLE_GLASS.equals(style);
    return new GlassCardDrawable(context, layerColor(context, layer, glass, dark), radius,
        buildLayerSpec(glass, dark, layer));
  }

  /** 纯色圆角背景，浅色模式带描边 */
  static Drawable createSolidRoundDrawable(Context context, float radius, boolean dark) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(dark ? 0xFF353B46 : 0xFFFFFFFF);
    drawable.setCornerRadius(radius);
    if (!dark && context != null) {
      drawable.setStroke(Math.max(1, Math.round(context.getResources().getDisplayMetrics().density)),
          0xFFD9DEE5);
    }
    return drawable;
  }

  /** 无描边的纯色圆角背景 */
  static Drawable createFlatRoundDrawable(float radius, boolean dark) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(dark ? 0xFF1E222A : 0xFFE5E8ED);
    drawable.setCornerRadius(radius);
    return drawable;
  }

  /** 外壳样式是否为非原版 */
  static boolean isShellStyled(Context context) {
    // Reads the shell_style setting; any non-null value other than classic counts as styled.
    String shell = context == null ? "classic"
        : DeviceRepository.getStartxString(context, "shell_style", "classic");
    return shell != null && !"classic".equals(shell);
  }

  static int surfaceColor(boolean dark) {
    return dark ? 0xFFF2F4F7 : 0xFF141A23;
  }

  /**
   * createCardDrawable uses the light variant for its light-mode border.
   */
  static int borderColor(boolean dark) {
    return dark ? 0xFF262B34 : 0xFFE4E8EE;
  }

  /** 文字色，跟随深浅色模式 */
  static int textColor(boolean dark) {
    return dark ? 0xFFA0A8B5 : 0xFF5C6472;
  }
}
