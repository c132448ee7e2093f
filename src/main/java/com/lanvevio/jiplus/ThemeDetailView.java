package com.lanvevio.jiplus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The adjustment panels ("dials") of an adjust skin: one panel per control kind, each drawn in the
 * skin's colours. The selector overlay shows one for the current item in place of its value panel;
 * the theme page previews all kinds of a skin.
 */
final class ThemeDetailView {
    static final int KIND_TEMPERATURE = 1;
    static final int KIND_FAN = 2;
    static final int KIND_VOLUME = 3;
    static final int KIND_OTHER = 4;
    /** kindOrder and kindLabels are parallel: entry i names the kind at kindOrder[i]. */
    static final int[] kindOrder = {KIND_TEMPERATURE, KIND_FAN, KIND_VOLUME, KIND_OTHER};
    static final String[] kindLabels = {"温度调节条", "风量调节条", "音量调节条", "其他调节条"};

    private ThemeDetailView() {
    }

    /**
     * Action keys are checked before name keywords: 1 temperature, 2 fan, 3 volume, 4 anything
     * else, including a null item.
     */
    static int kindOf(FunctionCatalog.Binding item) {
        if (item == null) return KIND_OTHER;
        String action = item.action == null ? "" : item.action;
        if (action.startsWith("HVAC_TEMP")) return KIND_TEMPERATURE;
        if (action.startsWith("HVAC_FAN")) return KIND_FAN;
        if (action.startsWith("VOLUME") || "MUTE".equals(action)) return KIND_VOLUME;
        String title = item.title == null ? "" : item.title;
        if (title.contains("温度")) return KIND_TEMPERATURE;
        if (title.contains("风量") || title.contains("风速") || title.contains("风扇")) return KIND_FAN;
        return title.contains("音量") ? KIND_VOLUME : KIND_OTHER;
    }

    /** The overlay key of a kind's dial panel ("panel_1" .. "panel_4"). */
    static String panelKey(int kind) {
        return "panel_" + kind;
    }

    /** The value panel's key ("panel") and each kind's dial key count as panel keys. */
    static boolean isPanelKey(String key) {
        if ("panel".equals(key)) return true;
        for (int kind : kindOrder) if (panelKey(kind).equals(key)) return true;
        return false;
    }

    /** Accent colour of a skin; the dark flag picks the panel's dark or light surface. */
    static int accentFor(String skin) {
        int hash = skin == null ? 0 : skin.hashCode();
        int[] accents = {0xFF3B82F6, 0xFF14B8A6, 0xFFF59E0B, 0xFFEC4899, 0xFF8B5CF6, 0xFF10B981};
        return accents[Math.abs(hash % accents.length)];
    }

    static PanelCard createPanelWithMode(Context context, int kind, String skin, float scale, boolean dark) {
        return new PanelCard(context, kind, skin, scale, dark);
    }

    /**
     * The theme page's preview of an adjust skin: one panel per kind, each with a slider that
     * moves its value. The config's "scale" (1.0 when absent) sizes the panels.
     */
    static View createPreview(Activity activity, String name, String skin, JSONObject config) {
        LinearLayout column = ViewFactory.createColumn(activity);
        column.addView(ViewFactory.createSecondaryText(activity, name));
        float scale = config == null ? 1f : (float) config.optDouble("scale", 1.0);
        boolean dark = DialogUtils.wrapDialogContext(activity).getResources().getConfiguration().isNightModeActive();
        for (int i = 0; i < kindOrder.length; i++) {
            PanelCard card = createPanelWithMode(activity, kindOrder[i], skin, Math.max(0.5f, Math.min(2f, scale)), dark);
            card.label.setText(kindLabels[i]);
            card.setValue(card.formatValue(500), 500);
            SeekBar seek = new SeekBar(activity);
            seek.setMax(1000);
            seek.setProgress(500);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    card.setValue(card.formatValue(progress), progress);
                }
                @Override public void onStartTrackingTouch(SeekBar bar) { }
                @Override public void onStopTrackingTouch(SeekBar bar) { }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, ViewFactory.dpToPx(activity, Math.round(card.preferredHeight())));
            params.topMargin = ViewFactory.dpToPx(activity, 12);
            column.addView(card.root, params);
            column.addView(seek, new LinearLayout.LayoutParams(-1, ViewFactory.dpToPx(activity, 56)));
        }
        return column;
    }

    /** One dial: its label, its value, a progress bar (0..1000, -1 unknown) and a status line. */
    static final class PanelCard {
        final View root;
        final TextView label;
        final TextView value;
        private final TextView status;
        private final View track;
        private final View fill;
        private final int kind;
        private final String skin;
        private final float baseScale;
        private final boolean dark;
        private final float density;
        private int progress = -1;

        PanelCard(Context context, int kind, String skin, float scale, boolean dark) {
            this.kind = kind;
            this.skin = skin == null ? "" : skin;
            this.baseScale = scale;
            this.dark = dark;
            density = context.getResources().getDisplayMetrics().density;
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER);
            label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            value = new TextView(context);
            value.setGravity(Gravity.CENTER);
            value.setTypeface(Typeface.DEFAULT_BOLD);
            status = new TextView(context);
            status.setGravity(Gravity.CENTER);
            status.setVisibility(View.GONE);
            FrameLayout bar = new FrameLayout(context);
            track = bar;
            fill = new View(context);
            bar.addView(fill, new FrameLayout.LayoutParams(0, -1));
            column.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            column.addView(value, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            column.addView(bar, new LinearLayout.LayoutParams(-1, Math.round(8 * density)));
            column.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            root = column;
            refresh();
            applyScale(1f, 0, 0);
        }

        void bind(FunctionCatalog.Binding item) {
            label.setText(item == null || item.title == null ? "" : item.title);
            progress = -1;
            status.setVisibility(View.GONE);
            layoutFill();
        }

        /** Height in dp at the panel's own scale. */
        float preferredHeight() {
            return 132f * baseScale;
        }

        /** Width in dp at the panel's own scale. */
        int preferredWidth() {
            return Math.round(360f * baseScale);
        }

        void refresh() {
            int accent = accentColor();
            GradientDrawable background = new GradientDrawable();
            background.setColor(dark ? 0xE61A1F29 : 0xF2F4F6FA);
            background.setStroke(Math.max(1, Math.round(2 * density)), accent);
            background.setCornerRadius(24 * density);
            root.setBackground(background);
            int text = dark ? 0xFFF1F5F9 : 0xFF111827;
            label.setTextColor(text);
            value.setTextColor(accent);
            status.setTextColor(text);
            GradientDrawable trackShape = new GradientDrawable();
            trackShape.setColor(dark ? 0x33FFFFFF : 0x22000000);
            trackShape.setCornerRadius(4 * density);
            track.setBackground(trackShape);
            fill.setBackgroundColor(accent);
        }

        void setValue(String text, int progress) {
            value.setText(text == null ? "--" : text);
            this.progress = progress;
            layoutFill();
        }

        void showKeyStatus(String text) {
            status.setText(text == null ? "" : "当前 " + text);
            status.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }

        /** Text sizes follow the panel's scale times the layout scale from resizing. */
        void applyScale(float layoutScale, int width, int height) {
            float scale = baseScale * Math.max(0.3f, layoutScale);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f * scale);
            value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34f * scale);
            status.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f * scale);
            int pad = Math.round(14 * density * scale);
            root.setPadding(pad, pad, pad, pad);
            layoutFill();
        }

        /** Dials take the value panel's place, so they share its overlay key and bounds. */
        String styleKey() {
            return "panel";
        }

        boolean autoSize() {
            return true;
        }

        int accentColor() {
            return accentFor(skin);
        }

        /** A value label for a preview position: 16..32 °C, fan 0..9, volume 0..39, or percent. */
        String formatValue(int position) {
            float f = Math.max(0, Math.min(1000, position)) / 1000f;
            if (kind == KIND_TEMPERATURE) return String.format(java.util.Locale.ROOT, "%.1f°C", 16f + 16f * f);
            if (kind == KIND_FAN) return Math.round(9 * f) + " 档";
            if (kind == KIND_VOLUME) return String.valueOf(Math.round(39 * f));
            return Math.round(100 * f) + "%";
        }

        private void layoutFill() {
            root.post(() -> {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fill.getLayoutParams();
                params.width = progress < 0 ? 0 : Math.round(track.getWidth() * Math.min(1000, progress) / 1000f);
                fill.setLayoutParams(params);
            });
        }
    }
}
