package com.lanvevio.jiplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CarProfile {

    /**
     * Fallback car key: selectOption substitutes it for a null option, and displayName and
     * refreshPreviewHeader treat it as the one car key that gets no decorative suffix.
     */
    private static final String DEFAULT_CAR_KEY = "lynk08";

    /**
     * Holder for the mine tab; build registers it under "mine" in sections and attaches
     * MyThemesSection to it.
     */
    private LinearLayout mineContainer;
    /**
     * Hint shown on the mine tab only when no built preview tile is unlocked; setMode toggles it.
     */
    private TextView emptyMineHint;
    /**
     * Button for downloading missing resources; refreshUi hides it whenever ResourceLoader reports
     * no missing roles for the catalog.
     */
    private TextView resourceHintButton;
    private TextView entitlementText;
    private TextView trialButton;
    private TextView buyButton;
    /**
     * Sequence number for price requests: loadPrices and pause increment it, and onPricesLoaded
     * drops any response whose captured id no longer matches, so only the newest request can fill
     * priceObjects.
     */
    private int requestId;
    /**
     * True only while a price load started with a follow-up callback is in flight; openPurchase
     * and openCarPreview return early while it is set so repeated taps cannot stack dialogs.
     * onPricesLoaded and pause clear it.
     */
    private boolean loading;
    /**
     * Kept so dismissShop can close the open purchase dialog before another opens, on a new price
     * load and on pause or destroy.
     */
    private AlertDialog shopDialog;
    private AlertDialog previewDialog;
    private ImageView previewImage;
    private TextView previewTitle;
    private TextView previewDesc;
    /**
     * Set by create before build and cleared by destroy; refreshTask, onPricesLoaded and resume do
     * nothing while it is false.
     */
    private boolean active;
    /**
     * Normalized key of the device the page was opened for; it is preferred as the source of
     * currentKey and as the target of the dashboard editor when it is among the selected devices.
     */
    private String deviceId;
    /**
     * Container supplied by create; build replaces its children with the page and destroy empties
     * it.
     */
    private LinearLayout rootContainer;
    private TextView selectionText;
    /**
     * Column holding the preview header, entitlement text and rights panel; setMode hides it on
     * the mine tab when nothing is owned.
     */
    private LinearLayout previewSection;
    /**
     * All posts go to the main looper, so refreshTask and the views it touches are handled on the
     * UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Device id to tile, in the order loadProfiles returned them; the selected flags here are the
     * only source for selectedKeys and selectedOrToast.
     */
    private final Map<String, DeviceTile> tiles = new LinkedHashMap<>();
    /**
     * Style key to preview tile, filled only when a lazy grid is really built, so refreshUi, the
     * unlock signature, hasActiveKey and the mine tab only see tiles of categories already opened.
     * A key appearing in two grids maps to the tile built last.
     */
    private final Map<String, PreviewTile> previewViews = new LinkedHashMap<>();
    /**
     * Category to the grid builders still waiting to run; setMode runs and removes them when their
     * tab, or the mine tab, is first shown.
     */
    private final Map<String, List<Runnable>> pendingRunnables = new LinkedHashMap<>();
    /**
     * Catalog item by product id, cleared at the start of every price load and refilled only from
     * a successful, current response.
     */
    private final Map<String, JSONObject> priceObjects = new LinkedHashMap<>();
    /**
     * Style key being previewed and bought or applied; its form (card, car or adjust) decides
     * which branch most methods take.
     */
    private String currentKey = DEFAULT_CAR_KEY;
    /**
     * One '1' or '0' per preview tile for whether it is unlocked; refreshEntitlement compares it
     * to detect changes in ownership.
     */
    private String stateSignature = "";
    /**
     * One of "card", "car", "adjust" or "mine"; create switches it to "adjust" for a device that
     * is not a knob.
     */
    private String mode = "card";
    /**
     * Section column per tab key; setMode shows or hides them, and treats child 0 of each as its
     * title.
     */
    private final Map<String, LinearLayout> sections = new LinkedHashMap<>();
    private final Map<String, TextView> tabViews = new LinkedHashMap<>();
    /**
     * Views that belong to the browse tabs only (free-style buttons, daily-colour titles and
     * labels, the adjust note); setMode hides all of them on the mine tab.
     */
    private final List<View> sectionViews = new ArrayList<>();
    /**
     * Repaints the entitlement text and countdown once per second while active, rescheduling
     * itself after each run; build and resume post it and pause and destroy remove it.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (!active) {
                return;
            }
            refreshEntitlement(false);
            // Rescheduling after the refresh keeps a single chain; resume removes any queued copy
            // before posting so two chains never run at once.
            mainHandler.postDelayed(this, 1000L);
        }
    };
    private final MainActivity activity;
    private final DeviceRepository catalog;
    /**
     * Not final because setKnobService can swap it later; every use reads the field again and
     * checks it for null.
     */
    private KnobService knobService;
    private final EntitlementManager licenseManager;

    /**
     * Picks the device whose stored style becomes currentKey: deviceId when it is selected or
     * nothing is selected, otherwise the first selected device. For example, with A and B selected
     * and deviceId C, A's style for the current mode is read.
     */
    private void syncCurrentOption() {
        List<String> selected = selectedKeys();
        // selectedKeys only lists tiles that support the current mode, so a selected knob without
        // menu support is skipped in card and car modes.
        String option = !selected.contains(deviceId) && !selected.isEmpty() ? selected.get(0) : deviceId;
        currentKey = resolveKey(catalog, option, mode);
    }

    /**
     * Puts the phone-entry dialog back into its waiting state before each request: the code is
     * cleared so claimPhoneCode ignores taps, the QR is hidden, confirm is dimmed and disabled and
     * retry is hidden.
     */
    private void startQrGeneration(String[] code, QrCodeView qr, TextView confirm, TextView retry, TextView status,
            String productId) {
        // code is a one-element array shared with the confirm listener, so the asynchronous result
        // can hand the new code to it.
        code[0] = "";
        qr.setVisibility(View.GONE);
        confirm.setEnabled(false);
        confirm.setAlpha(0.45F);
        retry.setVisibility(View.GONE);
        status.setText("\u6b63\u5728\u751f\u6210\u624b\u673a\u8f93\u7801\u4e8c\u7ef4\u7801\u2026");
        // The result goes to onQrResult, which either shows the QR and enables confirm or shows
        // the error and the retry button.
        licenseManager.requestSessionFor(productId, (error, phoneCode, content, expiresAt) ->
                onQrResult(status, retry, qr, code, confirm, error, phoneCode, content, expiresAt));
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Handles a price catalog response only while the page is active and the id matches the latest
     * request; otherwise it changes nothing, loading included. Because loadPrices already cleared
     * priceObjects, a failed load leaves it empty and tiles show no price.
     */
    private void onPricesLoaded(int id, String error, JSONObject data, Runnable onLoaded) {
        if (active && id == requestId) {
            loading = false;
            priceObjects.clear();
            // A null data object or one without an "items" array is treated the same as an error.
            JSONArray items = data == null ? null : data.optJSONArray("items");
            if (error == null && items != null) {
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    // Only items flagged builtIn or whose id EntitlementManager treats as an
                    // adjust theme are kept; the others never reach the purchase dialogs.
                    if (item != null && (item.optBoolean("builtIn", false)
                            || EntitlementManager.isAdjustTheme(item.optString("id")))) {
                        priceObjects.put(item.optString("id"), item);
                    }
                }
                refreshUi();
                // The follow-up (opening a purchase or car preview) runs only after a successful
                // load, once refreshUi has painted the new prices.
                if (onLoaded != null) {
                    onLoaded.run();
                }
                return;
            }
            refreshUi();
            // A failed background load (onLoaded null) stays silent; a failed load started by a
            // user action shows the toast and does not open the dialog.
            if (onLoaded != null) {
                toast("\u65e0\u6cd5\u786e\u8ba4\u6700\u65b0\u4ef7\u683c\u548c\u8d2d\u4e70\u5165\u53e3\uff0c\u8bf7\u8054\u7f51\u540e\u91cd\u8bd5");
            }
        }
    }

    /**
     * Adapter so the QR regenerate button can reuse the same Runnable as the first generation.
     */
    private static void runRetry(Runnable runnable, View view) {
        runnable.run();
    }

    /**
     * First step of the trial choice: a list of card themes whose pick goes to onTrialCardChosen,
     * which then asks for a car.
     */
    private void showFirstTrialDialog() {
        ViewFactory.showListDialog(activity, "\u9009\u62e9\u552f\u4e00\u8bd5\u7528\u4e3b\u9898",
                "\u7b2c\u4e00\u6b65\uff1a\u8bf7\u9009\u62e9\u4e00\u4e2a\u5361\u7247\u4e3b\u9898\uff1b\u786e\u8ba4\u9886\u53d6\u524d\u4e0d\u4f1a\u8ba1\u65f6",
                DeviceRepository.THEME_LABELS_CARD, null, (dialog, which) -> onTrialCardChosen(dialog, which));
    }

    private void buyOption(String option) {
        buyItem(option);
    }

    /**
     * Whether the product for currentKey is active; used by the buy and trial buttons and by
     * startTrial.
     */
    private boolean hasLongTermRights() {
        return hasRights(currentKey);
    }

    /**
     * Puts the link on the clipboard when the service exists and shows the toast either way; card
     * chooses between the theme and car wording.
     */
    private void copyPurchaseLink(String name, String url, boolean card) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(name + "\u8d2d\u4e70\u94fe\u63a5", url));
        }
        toast("\u5df2\u590d\u5236" + (card ? "\u4e3b\u9898\u4efb\u9009\u5361" : "\u8f66\u6a21\u4efb\u9009\u5361")
                + "\u8d2d\u4e70\u94fe\u63a5\uff0c\u6bcf\u5f20\u5361\u4ec5\u6fc0\u6d3b\u4e00\u6b3e");
    }

    private void openActivationDialog(String productId) {
        showActivationDialog(productId);
    }

    /**
     * Clearing the field after dismissing keeps a second call harmless and lets a new preview be
     * tracked.
     */
    private void dismissPreview() {
        Dialog dialog = this.previewDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        this.previewDialog = null;
    }

    private void phoneEntryForItem(String productId) {
        showPhoneEntry(productId);
    }

    /**
     * Same pattern as dismissPreview for the purchase dialog.
     */
    private void dismissShop() {
        Dialog dialog = this.shopDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        this.shopDialog = null;
    }

    /**
     * Reads only the first item of the primary clip; coerceToText turns a non-text item into text
     * where it can.
     */
    private void pasteCode(EditText input, View v) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0) {
            input.setText(clipboard.getPrimaryClip().getItemAt(0).coerceToText(activity));
        }
    }

    /**
     * Converts dp to pixels through ViewFactory with the activity's metrics.
     */
    private int dp(int value) {
        return ViewFactory.dpToPx(activity, value);
    }

    private void onActivated(String message) {
        showResult(message, "\u4e3b\u9898\u6743\u76ca\u5df2\u6fc0\u6d3b");
    }

    /**
     * Display name for any style key, tested in order: adjust (pro) styles use the catalog name,
     * card keys the card label, a fixed list of car keys a built-in name, keys starting with
     * national_ or daily_ the car skin label with the decorative suffix, and anything else the
     * plain car skin label.
     */
    private String displayName(String option) {
        if (DeviceRepository.isProStyle(option)) {
            return displayNameFor(option);
        }
        if (DeviceRepository.isKnownDeviceId(option)) {
            return DeviceRepository.getCardLabel(option);
        }
        if (DEFAULT_CAR_KEY.equals(option)) {
            return "\u9886\u514b 08";
        }
        if ("laferrari".equals(option)) {
            return "\u62c9\u6cd5 \u00b7 \u88c5\u9970";
        }
        if ("aventador".equals(option)) {
            return "\u5927\u725b \u00b7 \u88c5\u9970";
        }
        if ("bugatti".equals(option)) {
            return "\u5e03\u52a0\u8fea \u00b7 \u88c5\u9970";
        }
        if ("bugatti_show".equals(option)) {
            return "\u5e03\u52a0\u8fea\u5c55\u5385 \u00b7 \u88c5\u9970";
        }
        if ("bugatti_muse".equals(option)) {
            return "\u5e03\u52a0\u8fea\u98ce\u5c1a \u00b7 \u88c5\u9970";
        }
        if ("bugatti_rouge".equals(option)) {
            return "\u5e03\u52a0\u8fea\u7ea2\u88f3 \u00b7 \u88c5\u9970";
        }
        if ("mclaren_p1".equals(option)) {
            return "\u8fc8\u51ef\u4f26 P1 \u00b7 \u88c5\u9970";
        }
        if ("porsche_918".equals(option)) {
            return "\u4fdd\u65f6\u6377 918 \u00b7 \u88c5\u9970";
        }
        if ("aston_valkyrie".equals(option)) {
            return "\u5973\u6b66\u795e \u00b7 \u88c5\u9970";
        }
        if ("koenigsegg_jesko".equals(option)) {
            return "Jesko \u00b7 \u88c5\u9970";
        }
        if ("pagani_huayra".equals(option)) {
            return "\u98ce\u795e \u00b7 \u88c5\u9970";
        }
        // The null check matters only here; the earlier equals calls compare against constants and
        // so accept a null option.
        if (option != null && (option.startsWith("national_") || option.startsWith("daily_"))) {
            return DeviceRepository.getCarSkinLabel(option) + " \u00b7 \u88c5\u9970";
        }
        return DeviceRepository.getCarSkinLabel(option);
    }

    /**
     * Trims the typed code and needs at least 8 characters, the same minimum InputValidator
     * enforces in showActivationDialog; the result is returned to the dialog's confirm callback.
     */
    private boolean redeemTypedCode(EditText input, String productId) {
        String value = input.getText().toString().trim();
        if (value.length() < 8) {
            toast("\u8bf7\u7c98\u8d34\u5b8c\u6574\u5361\u5bc6");
            return false;
        }
        // The redeem result arrives later through onActivated, which toasts and refreshes the
        // entitlement and the UI.
        licenseManager.redeemCodeFor(value, productId, message -> onActivated(message));
        return true;
    }

    /**
     * Rounds up to whole seconds and clamps negatives to zero; for example 3,661,001 ms becomes
     * 3662 s and prints 01:01:02. Hours do not wrap at 24, so a 72-hour trial shows 72:00:00.
     */
    private static String formatCountdown(long millis) {
        long seconds = Math.max(0L, (millis + 999L) / 1000L);
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes),
                Long.valueOf(seconds % 60L));
    }

    /**
     * Column count comes from the number of keys and the screen, via columnsFor.
     */
    private LinearLayout lazyGrid(String[] keys) {
        return lazyGridWithColumns(keys, columnsFor(keys.length));
    }

    /**
     * A non-empty server message wins over the local fallback text; the entitlement refresh passes
     * true so the KnobService learns about the change.
     */
    private void showResult(String message, String fallback) {
        if (message != null && !message.isEmpty()) {
            toast(message);
        } else {
            toast(fallback);
        }
        refreshEntitlement(true);
        refreshUi();
    }

    // The grid is only built once its category tab is first shown.
    private LinearLayout lazyGridWithColumns(String[] keys, int columns) {
        LinearLayout holder = ViewFactory.createColumn(activity);
        // The category is taken from the first key alone, so the keys of one grid must share a
        // category and the array must not be empty.
        String category = categoryOf(keys[0]);
        List<Runnable> pending = pendingRunnables.get(category);
        if (pending == null) {
            pending = new ArrayList<>();
            pendingRunnables.put(category, pending);
        }
        // The placeholder is returned at once and placed in the layout; the deferred builder later
        // appends the real grid into it, so its position in the section never changes.
        pending.add(() -> fillGrid(holder, keys, columns));
        return holder;
    }

    /**
     * Free-style buttons turn the category's overlay off on the selected devices; callers also
     * register the button in sectionViews so it is hidden on the mine tab.
     */
    private TextView addFreeStyleButton(LinearLayout section, String label, String category) {
        TextView button = ViewFactory.createButton(activity, label + " \u00b7 \u514d\u8d39", false);
        button.setOnClickListener(v -> applyFreeStyle(category, v));
        addWithTopMargin(section, button, 10);
        return button;
    }

    private void registerSectionView(View view) {
        if (view != null) {
            sectionViews.add(view);
        }
    }

    /**
     * Creates the header and stores its image, title and description in fields;
     * refreshPreviewHeader does nothing until this has run.
     */
    private View buildPreviewHeader() {
        LinearLayout header = ViewFactory.createRow(activity);
        header.setPadding(dp(24), dp(20), dp(24), dp(20));
        header.setBackgroundResource(R.drawable.bg_card_inner);
        // The header starts on the default car image, and refreshPreviewHeader replaces it on the
        // first refresh.
        ThemePreviewView.setResource(previewImage = new ThemePreviewView(ViewFactory.themedContext(activity)),
                R.drawable.drive_model_lynk08_1);
        previewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        previewImage.setContentDescription("\u9a7e\u9a76\u6a21\u5f0f\u8f66\u6a21\u9884\u89c8");
        header.addView(previewImage, new LinearLayout.LayoutParams(0, dp(144), 1.0F));
        LinearLayout texts = ViewFactory.createColumn(activity);
        previewTitle = ViewFactory.createDialogTitle(activity,
                "\u4e3b\u9898\u4e0e\u8f66\u6a21 \u00b7 \u6309\u6b3e\u5b9a\u4ef7 \u00b7 \u957f\u671f\u6743\u76ca");
        previewDesc = ViewFactory.createSecondaryText(activity,
                "\u4e3b\u9898\u4e0e\u9a7e\u9a76\u6a21\u5f0f\u8f66\u6a21\u5206\u522b\u8d2d\u4e70\u3001\u5206\u522b\u5e94\u7528\u3002\u8fd9\u91cc\u5c55\u793a\u7684\u9ad8\u6e05\u9884\u89c8\u52a0\u8f7d\u540e\u4fdd\u7559\u7f13\u5b58\uff0c\u4e0d\u4f1a\u9886\u53d6\u8bd5\u7528\u6216\u5f00\u59cb\u8ba1\u65f6\u3002");
        previewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0F);
        previewDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19.0F);
        previewDesc.setPadding(0, dp(10), 0, 0);
        texts.addView(previewTitle);
        texts.addView(previewDesc);
        header.addView(texts, new LinearLayout.LayoutParams(0, -2, 1.0F));
        return header;
    }

    /**
     * Chooses an action from the sign of the remaining trial time and whether a trial card or car
     * is already stored. Positive with no stored choice opens the picker; negative with a stored
     * choice restores rights; positive with a choice only toasts that the trial is running;
     * negative with no choice opens the picker; exactly zero opens activation unless long-term
     * rights exist.
     */
    private void startTrial() {
        long remaining = licenseManager.trialRemainingMillis();
        if (remaining > 0L && !licenseManager.hasTrialCardOrCar()) {
            showFirstTrialDialog();
            return;
        }
        // updateTrialButton uses the same branches in the same order, so the button label matches
        // what a tap does.
        if (remaining < 0L && licenseManager.hasTrialCardOrCar()) {
            restoreRights();
            return;
        }
        String message;
        if (remaining > 0L) {
            message = "\u8bd5\u7528\u5df2\u5f00\u59cb\uff0c\u8bf7\u770b\u4e0a\u65b9\u5012\u8ba1\u65f6";
        } else {
            if (remaining != 0L) {
                showFirstTrialDialog();
                return;
            }
            if (!hasLongTermRights()) {
                activateCurrent();
                return;
            }
            message = "\u5f53\u524d\u9009\u62e9\u5df2\u6709\u957f\u671f\u6743\u76ca";
        }
        toast(message);
    }

    /**
     * True only when every selected device already shows this option in the option's own category:
     * an adjust style must be the device's adjust key with the adjust overlay on, a card style its
     * 3D card style, and a car key its drive skin with the drive-model overlay on. No selection
     * gives false.
     */
    private boolean isAllOwned(String option) {
        List<String> selected = selectedKeys();
        if (selected.isEmpty()) {
            return false;
        }
        for (String key : selected) {
            // The category is tested per device, but it depends only on option, so every device is
            // checked the same way.
            if (DeviceRepository.isProStyle(option)) {
                if (!catalog.isMenuOverlayAdjusted(key)) {
                    return false;
                }
                if (!DeviceRepository.normalizeSkin(option).equals(catalog.getAdjustKey(key))) {
                    return false;
                }
                continue;
            }
            if (DeviceRepository.isKnownDeviceId(option)) {
                if (!catalog.isMenuOverlayCards3d(key)) {
                    return false;
                }
                if (!DeviceRepository.normalizeClassicSkin(option).equals(catalog.getMenuOverlayCardStyle(key))) {
                    return false;
                }
                continue;
            }
            if (!catalog.isOverlayDriveModel(key)) {
                return false;
            }
            if (!DeviceRepository.normalizeBrandCode(option).equals(catalog.getDriveSkin(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps the style key to its product id and asks whether that product is active.
     */
    private boolean hasRights(String option) {
        return licenseManager.isProductActive(EntitlementManager.themeIdFor(option));
    }

    private static void runButtonAction(Runnable runnable, View view) {
        runnable.run();
    }

    /**
     * Repaints every device tile from its selected flag and the current mode. Tiles that cannot
     * take the mode are dimmed to 0.55 and get neither chip for selected or unselected; the chip
     * rows are emptied first so repeated calls do not pile up chips.
     */
    private void refreshTiles() {
        for (DeviceTile tile : tiles.values()) {
            boolean checked = tile.selected && supportsMode(tile, mode);
            tile.container.setBackgroundResource(checked ? R.drawable.bg_theme_preview_tile_on
                    : R.drawable.bg_theme_preview_tile);
            tile.container.setAlpha(supportsMode(tile, mode) ? 1.0F : 0.55F);
            tile.nameView.setText(tile.name);
            tile.statusChips.removeAllViews();
            if (tile.current) {
                addChip(tile.statusChips, "\u5f53\u524d", R.drawable.bg_theme_chip_status,
                        R.color.theme_chip_status_text);
            }
            if (!tile.supportsMenu) {
                addChip(tile.statusChips, "\u4ec5\u8c03\u8282\u76ae\u80a4", R.drawable.bg_theme_chip_muted,
                        R.color.theme_chip_muted_text);
            }
            if (checked) {
                addChip(tile.statusChips, "\u5df2\u9009", R.drawable.bg_theme_chip_status,
                        R.color.theme_chip_status_text);
            } else if (supportsMode(tile, mode)) {
                addChip(tile.statusChips, "\u672a\u9009", R.drawable.bg_theme_chip_muted,
                        R.color.theme_chip_muted_text);
            }
            tile.styleChips.removeAllViews();
            // describeDevice returns card, car and adjust labels in that order, and each gets its
            // own chip colour.
            String[] styles = describeDevice(activity, catalog, tile.id);
            addChip(tile.styleChips, styles[0], R.drawable.bg_theme_chip_card, R.color.theme_chip_card_text);
            addChip(tile.styleChips, styles[1], R.drawable.bg_theme_chip_car, R.color.theme_chip_car_text);
            addChip(tile.styleChips, styles[2], R.drawable.bg_theme_chip_adjust, R.color.theme_chip_adjust_text);
            // The content description repeats the visible chips so screen readers get the same
            // information.
            tile.container.setContentDescription(tile.name + (tile.current ? " \u00b7 \u5f53\u524d" : "")
                    + (checked ? " \u00b7 \u5df2\u9009" : "") + " \u00b7 " + styles[0] + " \u00b7 " + styles[1]
                    + " \u00b7 " + styles[2]);
        }
    }

    /**
     * Rejects tiles that cannot take the current mode with a toast; otherwise flips the selection
     * and refreshes everything.
     */
    private void toggleDevice(DeviceTile tile, View v) {
        if (!supportsMode(tile, mode)) {
            toast("\u8fd9\u53f0\u8bbe\u5907\u53ef\u4f7f\u7528\u8c03\u8282\u4e0e\u5f00\u5173\u76ae\u80a4\uff0c\u8bf7\u5207\u6362\u5230\u8c03\u8282\u76ae\u80a4");
            return;
        }
        tile.selected ^= true;
        // On the mine tab currentKey is chosen from owned keys by setMode, so it is not re-read
        // from the devices here.
        if (!"mine".equals(mode)) {
            syncCurrentOption();
        }
        refreshEntitlement(false);
        refreshTiles();
        refreshUi();
    }

    /**
     * Updates the header image, title and text for currentKey using the same three-way split as
     * previewImageRes: adjust style, card style, or car key.
     */
    private void refreshPreviewHeader() {
        if (previewImage != null && previewTitle != null && previewDesc != null) {
            String description;
            if (DeviceRepository.isProStyle(currentKey)) {
                ThemePreviewView.setResource(previewImage, previewImageRes(currentKey));
                previewImage.setContentDescription(displayNameFor(currentKey) + " \u9884\u89c8");
                previewTitle.setText("\u9884\u89c8\uff1a" + displayNameFor(currentKey));
                description = "\u98ce\u91cf\u3001\u6e29\u5ea6\u3001\u6309\u6469\u3001\u7a7a\u8c03\u7535\u6e90\u3001\u5ea7\u6905\u548c\u9a7e\u9a76\u6a21\u5f0f\u5408\u6210\u8fd9\u4e00\u5957\u3002\u70b9\u8fd9\u5f20\u5361\u4e0a\u7684\u300c\u5e94\u7528\u9884\u89c8\u300d\u518d\u5c55\u5f00\u3002\u672a\u89e3\u9501\u65f6\u53ef\u5c55\u5f00\u6743\u76ca\u64cd\u4f5c\uff0c\u67e5\u770b\u5f53\u524d\u8d2d\u4e70\u65b9\u5f0f\u3002";
            } else if (DeviceRepository.isKnownDeviceId(currentKey)) {
                String style = DeviceRepository.normalizeClassicSkin(currentKey);
                ThemePreviewView.setResource(previewImage, previewImageRes(style));
                previewImage.setContentDescription(DeviceRepository.getCardLabel(style) + " \u9884\u89c8");
                previewTitle.setText("\u9884\u89c8\uff1a" + DeviceRepository.getCardLabel(style));
                description = "\u9ad8\u6e05\u9884\u89c8\u52a0\u8f7d\u540e\u4fdd\u7559\u7f13\u5b58\uff0c\u4e0d\u4f1a\u9886\u53d6\u8bd5\u7528\u6216\u5f00\u59cb\u8ba1\u65f6\u3002\u5df2\u8d2d\u4e70\u65f6\uff0c\u70b9\u8fd9\u5f20\u5361\u4e0a\u7684\u300c\u5e94\u7528\u300d\u624d\u4f1a\u5f00\u5230\u5df2\u9009\u4e2d\u7684\u8bbe\u5907\u3002";
            } else {
                String car = DeviceRepository.normalizeBrandCode(currentKey);
                ThemePreviewView.setResource(previewImage, ThemePreviewLoader.resolveDrawableId(activity, car, 1));
                previewImage.setContentDescription(DeviceRepository.getCarSkinLabel(car)
                        + " \u9a7e\u9a76\u6a21\u5f0f\u8f66\u6a21\u9884\u89c8");
                // Only DEFAULT_CAR_KEY is shown without the decorative suffix and with the shorter
                // description.
                boolean decorative = !DEFAULT_CAR_KEY.equals(car);
                previewTitle.setText("\u9884\u89c8\uff1a" + DeviceRepository.getCarSkinLabel(car)
                        + (decorative ? " \u00b7 \u88c5\u9970" : ""));
                description = (decorative
                        ? "\u88c5\u9970\u76ae\u80a4\u4ec5\u4f5c\u5c55\u793a\uff0c\u4e0d\u5192\u5145\u672c\u8f66\u539f\u5382\u5916\u89c2\u3002"
                        : "\u4e3b\u9898\u4e0e\u9a7e\u9a76\u6a21\u5f0f\u8f66\u6a21\u5206\u522b\u8d2d\u4e70\u3001\u5206\u522b\u5e94\u7528\u3002")
                        + " \u9876\u90e8\u5927\u56fe\u5df2\u5207\u6362\u4e3a\u5f53\u524d\u9009\u4e2d\u88c5\u626e\uff1b\u9ad8\u6e05\u9884\u89c8\u52a0\u8f7d\u540e\u4fdd\u7559\u7f13\u5b58\uff0c\u4e0d\u4f1a\u9886\u53d6\u8bd5\u7528\u6216\u5f00\u59cb\u8ba1\u65f6\u3002";
            }
            previewDesc.setText(description);
        }
    }

    /**
     * which indexes ThemeDetailView.kindOrder, which lines up with the kindLabels shown in the
     * choice dialog; the apply callback exists only when an unlocked style was passed.
     */
    private void onControlChosen(String target, PickerKinds.PanelMode section, String style, List<String> devices,
            DialogInterface dialog, int which) {
        ThemeApplier.ApplyCallback onApply;
        if (style == null) {
            onApply = null;
        } else {
            onApply = () -> applyAdjustFromEditor(devices, style);
        }
        ThemeApplier.openAdjustment(activity, catalog, knobService, target, section, style, onApply,
                ThemeDetailView.kindOrder[which]);
    }

    /**
     * Opens the position editor for a section. Adjust works on every selected device, while cards
     * and car use only menu-capable ones; the target is deviceId when it is among them, else the
     * first. A style is passed only when currentKey belongs to this section's category and is
     * entitled; otherwise the editor gets null, shows its default example and a toast says nothing
     * will change.
     */
    private void openDashboardPreview(PickerKinds.PanelMode section, View v) {
        PickerKinds.PanelMode adjust = PickerKinds.PanelMode.ADJUST;
        List<String> devices = selectedOrToast(section == adjust ? "adjust" : "card");
        if (devices.isEmpty()) {
            return;
        }
        String target = devices.contains(deviceId) ? deviceId : devices.get(0);
        String style;
        if ((section == PickerKinds.PanelMode.CARDS && DeviceRepository.isKnownDeviceId(currentKey)
                && licenseManager.hasCardEntitlementFor(currentKey))
                || (section == PickerKinds.PanelMode.DRIVE && !DeviceRepository.isKnownDeviceId(currentKey)
                && !DeviceRepository.isProStyle(currentKey) && licenseManager.hasCarEntitlementFor(currentKey))
                || (section == adjust && DeviceRepository.isProStyle(currentKey)
                && licenseManager.hasAdjustOption(currentKey))) {
            style = currentKey;
        } else {
            style = null;
        }
        if (style == null) {
            toast("\u5f53\u524d\u6837\u5f0f\u672a\u89e3\u9501\uff0c\u4eea\u8868\u663e\u793a\u9ed8\u8ba4\u793a\u4f8b\uff1b\u4e0d\u4f1a\u66f4\u6539\u4e3b\u9898\u6216\u6743\u76ca");
        }
        // The adjust section first asks which control kind to edit; the cards and drive sections
        // open the editor directly.
        if (section == adjust) {
            ViewFactory.showChoiceDialog(activity, "\u9009\u62e9\u8981\u8c03\u6574\u7684\u63a7\u4ef6",
                    "\u672c\u6b3e\u4e3b\u9898\u7684\u5404\u7c7b\u63a7\u4ef6\u5206\u522b\u4fdd\u5b58\u4f4d\u7f6e\u548c\u5927\u5c0f\uff1b\u83dc\u5355\u4e0e\u624b\u52bf\u76f4\u8fbe\u5171\u7528\u3002",
                    ThemeDetailView.kindLabels,
                    (dialog, which) -> onControlChosen(target, section, style, devices, dialog, which));
            return;
        }
        ThemeApplier.showEditor(activity, catalog, knobService, target, section, style);
    }

    /**
     * Portrait narrower than 700 dp gives 1 column, landscape at least 900 dp gives 3 and at least
     * 1200 dp gives 4, anything else 2, and never more than there are keys. For example portrait
     * 800 dp with 24 keys gives 2, and landscape 1280 dp with 2 keys gives 2.
     */
    private int columnsFor(int count) {
        Configuration configuration = activity.getResources().getConfiguration();
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        int columns = 2;
        // screenWidthDp is clamped to at least 1 so a zero or undefined width still reaches the
        // portrait, 1-column branch.
        int widthDp = Math.max(1, configuration.screenWidthDp);
        if (landscape && widthDp >= 1200) {
            columns = 4;
        } else if (landscape && widthDp >= 900) {
            columns = 3;
        } else if (!landscape && widthDp < 700) {
            columns = 1;
        }
        return Math.max(1, Math.min(count, columns));
    }

    private boolean applyAdjustFromEditor(List<String> devices, String style) {
        return applyAdjustSkin(devices, style);
    }

    /**
     * Maps a style key to its preview drawable: adjust styles by normalized skin, card styles by
     * normalized classic skin, and any other key by looking up the car drawable by name with
     * variant 1.
     */
    private int previewImageRes(String key) {
        if (DeviceRepository.isProStyle(key)) {
            String skin = DeviceRepository.normalizeSkin(key);
            if ("gold_pro".equals(skin)) {
                return R.drawable.theme_preview_adjust_gold;
            }
            if ("luxe".equals(skin)) {
                return R.drawable.theme_preview_adjust_luxe;
            }
            if ("easy".equals(skin)) {
                return R.drawable.theme_preview_adjust_easy;
            }
            if ("glow".equals(skin)) {
                return R.drawable.theme_preview_adjust_glow;
            }
            if ("mist".equals(skin)) {
                return R.drawable.theme_preview_adjust_mist;
            }
            if ("carbon".equals(skin)) {
                return R.drawable.theme_preview_adjust_carbon;
            }
            if ("neon_pro".equals(skin)) {
                return R.drawable.theme_preview_adjust_neon;
            }
            if ("cream_pro".equals(skin)) {
                return R.drawable.theme_preview_adjust_cream;
            }
            if ("mint".equals(skin)) {
                return R.drawable.theme_preview_adjust_mint;
            }
            if ("midautumn".equals(skin)) {
                return R.drawable.theme_preview_adjust_midautumn;
            }
            if ("national".equals(skin)) {
                return R.drawable.theme_preview_adjust_national;
            }
            if ("sunset".equals(skin)) {
                return R.drawable.theme_preview_adjust_sunset;
            }
            if ("sakura".equals(skin)) {
                return R.drawable.theme_preview_adjust_sakura;
            }
            if ("nebula".equals(skin)) {
                return R.drawable.theme_preview_adjust_nebula;
            }
            if ("matcha".equals(skin)) {
                return R.drawable.theme_preview_adjust_matcha;
            }
            if ("glacier".equals(skin)) {
                return R.drawable.theme_preview_adjust_glacier;
            }
            if ("graphite".equals(skin)) {
                return R.drawable.theme_preview_adjust_graphite;
            }
            if ("mocha".equals(skin)) {
                return R.drawable.theme_preview_adjust_mocha;
            }
            if ("peach".equals(skin)) {
                return R.drawable.theme_preview_adjust_peach;
            }
            // Any adjust skin not listed falls back to the night preview.
            return R.drawable.theme_preview_adjust_night;
        }
        if (DeviceRepository.isKnownDeviceId(key)) {
            String skin = DeviceRepository.normalizeClassicSkin(key);
            if ("soft_cockpit".equals(skin)) {
                return R.drawable.theme_preview_soft;
            }
            if ("cyber_metal".equals(skin)) {
                return R.drawable.theme_preview_cyber;
            }
            if ("classic".equals(skin)) {
                return R.drawable.theme_preview_classic;
            }
            if ("lumen_flow".equals(skin)) {
                return R.drawable.theme_preview_lumen;
            }
            if ("aurora_life".equals(skin)) {
                return R.drawable.theme_preview_aurora;
            }
            if ("goddess_card".equals(skin)) {
                return R.drawable.theme_preview_goddess;
            }
            if ("glass_light".equals(skin)) {
                return R.drawable.theme_preview_glass_light;
            }
            if ("glass_dark".equals(skin)) {
                return R.drawable.theme_preview_glass_dark;
            }
            if ("glass_quiet".equals(skin)) {
                return R.drawable.theme_preview_glass_quiet;
            }
            if ("night_function".equals(skin)) {
                return R.drawable.theme_preview_night_function;
            }
            if ("chroma_control".equals(skin)) {
                return R.drawable.theme_preview_chroma_control;
            }
            if ("midautumn_card".equals(skin)) {
                return R.drawable.theme_preview_midautumn;
            }
            if ("national_card".equals(skin)) {
                return R.drawable.theme_preview_national;
            }
            if ("dusk_gold".equals(skin)) {
                return R.drawable.theme_preview_dusk_gold;
            }
            if ("cream_sun".equals(skin)) {
                return R.drawable.theme_preview_cream_sun;
            }
            if ("glacier_realm".equals(skin)) {
                return R.drawable.theme_preview_glacier_realm;
            }
            if ("champagne".equals(skin)) {
                return R.drawable.theme_preview_champagne;
            }
            if ("mocha_leather".equals(skin)) {
                return R.drawable.theme_preview_mocha_leather;
            }
            if ("peach_coral".equals(skin)) {
                return R.drawable.theme_preview_peach_coral;
            }
            if ("graphite_biz".equals(skin)) {
                return R.drawable.theme_preview_graphite_biz;
            }
            if ("matcha_breeze".equals(skin)) {
                return R.drawable.theme_preview_matcha_breeze;
            }
            if ("sakura_bloom".equals(skin)) {
                return R.drawable.theme_preview_sakura_bloom;
            }
            if ("nebula_space".equals(skin)) {
                return R.drawable.theme_preview_nebula_space;
            }
            // Any card skin not listed, the neon_glass key in the card grid among them, uses the
            // neon preview.
            return R.drawable.theme_preview_neon;
        }
        return ThemePreviewLoader.resolveDrawableId(activity, DeviceRepository.normalizeBrandCode(key), 1);
    }

    private void copySingleLink(String name, String url) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(name + "\u8d2d\u4e70\u94fe\u63a5", url));
        }
        toast("\u5df2\u590d\u5236\u8f66\u6a21\u4efb\u9009\u5361\u8d2d\u4e70\u94fe\u63a5\uff0c\u6bcf\u5f20\u5361\u4ec5\u6fc0\u6d3b\u4e00\u6b3e");
    }

    /**
     * A null key array yields a single column and an empty grid.
     */
    private LinearLayout buildGridSection(String[] keys) {
        return createThemeGrid(keys, columnsFor(keys == null ? 1 : keys.length));
    }

    private void activateSingle(String productId) {
        showActivationDialog(productId);
    }

    /**
     * Lays keys out in rows of perRow equal-weight cells with 12 dp gaps between rows and between
     * cells, and registers each tile in previewViews so refreshUi and setMode can update it.
     */
    private LinearLayout createThemeGrid(String[] keys, int columns) {
        LinearLayout grid = ViewFactory.createColumn(activity);
        if (keys != null && keys.length != 0) {
            int perRow = Math.max(1, columns);
            int imageHeight = tileHeight(perRow);
            LinearLayout row = null;
            for (int index = 0; index < keys.length; index++) {
                // A new row starts at every multiple of perRow; for 5 keys in 2 columns, rows
                // start at index 0, 2 and 4.
                int column = index % perRow;
                if (column == 0) {
                    row = ViewFactory.createRow(activity);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (index > 0) {
                        rowParams.topMargin = dp(12);
                    }
                    grid.addView(row, rowParams);
                }
                PreviewTile tile = createTileView(keys[index], imageHeight);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
                if (column > 0) {
                    params.leftMargin = dp(12);
                }
                row.addView(tile.container, params);
                previewViews.put(keys[index], tile);
            }
            // Pad the last row with empty cells so tiles keep the same width.
            int filler = keys.length % perRow;
            // For example 5 keys in 2 columns leave a remainder of 1, so one spacer of weight 1 is
            // added and the last tile keeps half the width instead of stretching.
            if (filler != 0 && row != null) {
                for (; filler < perRow; filler++) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 1, 1.0F);
                    params.leftMargin = dp(12);
                    row.addView(new View(ViewFactory.themedContext(activity)), params);
                }
            }
        }
        return grid;
    }

    private void phoneEntryForSingle(String productId) {
        showPhoneEntry(productId);
    }

    // Image height in dp for a 16:9 preview inside one grid cell.
    private int tileHeight(int columns) {
        // For screenWidthDp 1280 and 4 columns: 1280 - 96 = 1184, minus 3 gaps of 12 = 1148,
        // divided by 4 = 287, minus 20 = 267, times 9/16 = 150.19, rounded to 150. The floors of
        // 160, 80 and 72 keep very narrow screens from collapsing.
        return Math.round(Math.max(72,
                Math.max(80,
                (Math.max(160, Math.max(1, activity.getResources().getConfiguration().screenWidthDp) - 96)
                - Math.max(0, columns - 1) * 12) / Math.max(1, columns)) - 20) * 9.0F / 16.0F);
    }

    /**
     * Runs after a pack download finishes: card keys go to applyCard, all other keys to applyCar,
     * then the tiles are repainted.
     */
    private void applyAfterDownload(String key) {
        if (DeviceRepository.isKnownDeviceId(key)) {
            applyCard(key);
        } else {
            applyCar(key);
        }
        refreshUi();
    }

    /**
     * An empty string means no catalog item was loaded for the key, and callers then show a
     * generic label.
     */
    private String priceLabel(String key) {
        JSONObject item = priceObjects.get(EntitlementManager.themeIdFor(key));
        return item != null ? item.optString("priceLabel", "") : "";
    }

    private void onApplyClicked(View v) {
        applyCurrent();
    }

    /**
     * Repaints the whole page from current state: the resource hint, the selection text, the
     * header, the device tiles, every built preview tile and the buy button. It is called after
     * almost every change and does not call refreshEntitlement, so the two can call each other
     * without looping.
     */
    private void refreshUi() {
        View hint = resourceHintButton;
        if (hint != null) {
            hint.setVisibility(ResourceLoader.getInstance(activity).findMissingRoles(this.catalog).isEmpty()
                    ? View.GONE : View.VISIBLE);
        }
        if (selectionText != null) {
            if (selectedKeys().isEmpty()) {
                selectionText.setText("\u8bf7\u5148\u70b9\u9009\u8bbe\u5907\uff0c\u518d\u5e94\u7528\u5bf9\u5e94\u76ae\u80a4\u3002");
            } else {
                selectionText.setText("\u5df2\u9009 " + selectedKeys().size()
                        + " \u53f0\u8bbe\u5907\u3002\u80f6\u56ca\u989c\u8272\uff1a\u84dd\uff1d\u5361\u7247\uff0c\u91d1\uff1d\u8f66\u6a21\uff0c\u7eff\uff1d\u8c03\u8282\uff08\u542b\u5f00\u5173\uff09\u3002");
            }
        }
        refreshPreviewHeader();
        refreshTiles();
        for (Map.Entry<String, PreviewTile> entry : previewViews.entrySet()) {
            String key = entry.getKey();
            PreviewTile tile = entry.getValue();
            ThemePreviewView.setResource(tile.image, previewImageRes(key));
            boolean selected = key.equals(currentKey);
            boolean unlocked = hasRights(key);
            // Applied needs both ownership and isAllOwned, so a style already set on the devices
            // but not owned is still shown as not applied.
            boolean applied = unlocked && isAllOwned(key);
            String price = priceLabel(key);
            String label = displayName(key) + "\n" + (price.isEmpty() ? "\u67e5\u770b\u6743\u76ca" : price);
            String status;
            // Status line precedence: selected and applied, selected only, applied only, then an
            // invitation that differs for car keys, which open a dialog, and other keys, which
            // only select.
            if (selected && applied) {
                status = "\n\u5df2\u9009 \u00b7 \u5df2\u5e94\u7528";
            } else if (selected) {
                status = "\n\u5df2\u9009 \u00b7 \u5f85\u5e94\u7528";
            } else if (applied) {
                status = "\n\u5df2\u5e94\u7528";
            } else if (!DeviceRepository.isKnownDeviceId(key) && !DeviceRepository.isProStyle(key)) {
                status = "\n\u70b9\u51fb\u9884\u89c8";
            } else {
                status = "\n\u70b9\u9009\u9884\u89c8";
            }
            String text = label + status;
            // For adjust styles the apply button shows whenever the tile is selected, because
            // applying opens a preview first. Other keys need selection and ownership, and either
            // not yet applied on every selected device or a pack not yet installed.
            boolean showApply = DeviceRepository.isProStyle(key) ? selected
                    : selected && unlocked && (!applied
                    || !ResourceLoader.getInstance(activity).isPackInstalled(EntitlementManager.themeIdFor(key)));
            tile.titleView.setText(text);
            tile.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
            tile.titleView.setTextColor(selected ? ThemeColors.getAccentColor(activity)
                    : activity.getResources().getColor(R.color.text));
            tile.titleView.setTypeface(null, Typeface.BOLD);
            tile.lockBadge.setVisibility(unlocked ? View.GONE : View.VISIBLE);
            // The selected tile gets a rounded 18 dp background with an accent outline of about 3
            // dp; at density 2.0 that is 6 px, and at least 1 px.
            if (selected) {
                GradientDrawable selectedBackground = new GradientDrawable();
                selectedBackground.setColor(activity.getResources().getColor(R.color.card_inner));
                selectedBackground.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.0F,
                        activity.getResources().getDisplayMetrics()));
                selectedBackground.setStroke(
                        Math.max(1, Math.round(activity.getResources().getDisplayMetrics().density * 3.0F)),
                        ThemeColors.getAccentColor(activity));
                tile.container.setBackground(selectedBackground);
            } else {
                tile.container.setBackgroundResource(R.drawable.bg_theme_preview_tile);
            }
            tile.container.setContentDescription(unlocked ? text : text + " \u00b7 \u672a\u89e3\u9501");
            // INVISIBLE rather than GONE keeps the button's space, so tiles in one row stay the
            // same height.
            tile.applyButton.setVisibility(showApply ? View.VISIBLE : View.INVISIBLE);
            tile.applyButton.setText(DeviceRepository.isProStyle(key) ? "\u5e94\u7528\u9884\u89c8"
                    : ResourceLoader.getInstance(activity).isPackInstalled(EntitlementManager.themeIdFor(key))
                    ? "\u5e94\u7528" : "\u4e0b\u8f7d\u5e76\u5e94\u7528");
        }
        // The buy button is dimmed and disabled once currentKey is owned, matching onBuyClicked,
        // which returns in that case.
        if (buyButton != null) {
            if (hasLongTermRights()) {
                styleButtonState(buyButton, "\u5f53\u524d\u9009\u62e9\u5df2\u89e3\u9501", false, false);
            } else {
                styleButtonState(buyButton, "\u8d2d\u4e70\u5f53\u524d\u9009\u62e9\u7684\u4e3b\u9898 / \u8f66\u6a21",
                        false, true);
            }
        }
    }

    /**
     * Retries the tile's and the header's image loads, makes the key current and, for car keys
     * only, opens the car preview and purchase dialog.
     */
    private void onPreviewTileClicked(ImageView image, String key, View v) {
        ThemePreviewView.retryLoad(image);
        ThemePreviewView.retryLoad(previewImage);
        selectOption(key);
        if (!DeviceRepository.isKnownDeviceId(key) && !DeviceRepository.isProStyle(key)) {
            openCarPreview(key);
        }
    }

    /**
     * Called after each change that writes device settings, so the KnobService session is stopped
     * and picks up the new values.
     */
    private void refreshService() {
        KnobService service = this.knobService;
        if (service != null) {
            service.stopSessionA();
        }
    }

    private void onTrialStarted(String message) {
        showResult(message,
                "\u6240\u9009\u4e3b\u9898\u548c\u8f66\u6a21\u8bd5\u7528\u5df2\u5f00\u59cb\uff0c\u53ef\u5206\u522b\u5e94\u7528\u5230\u65cb\u94ae");
    }

    /**
     * Repaints the entitlement text and the trial button for currentKey, and rebuilds the page
     * when the set of unlocked tiles has changed. Before build has created entitlementText it does
     * nothing.
     */
    private void refreshEntitlement(boolean notifyService) {
        if (entitlementText == null) {
            return;
        }
        String text = displayName(currentKey) + " \u00b7 "
                + licenseManager.describeStatus(EntitlementManager.themeIdFor(currentKey));
        long remaining = licenseManager.trialRemainingMillis();
        long startedAt = licenseManager.trialStartedAt();
        long expiresAt = licenseManager.trialExpiresAt();
        boolean permanent = licenseManager.hasUsableProduct(EntitlementManager.themeIdFor(currentKey));
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        // The countdown and the ended notice appear only while currentKey has no usable long-term
        // product.
        if (remaining > 0L && !permanent) {
            text = text + "\n\u4e09\u5929\u514d\u8d39\u8bd5\u7528\u5012\u8ba1\u65f6\uff1a" + formatCountdown(remaining);
        } else if (remaining == 0L && !permanent) {
            text = text
                    + "\n\u672c\u8f66\u4e09\u5929\u514d\u8d39\u8bd5\u7528\u5df2\u7ed3\u675f\uff1b\u5df2\u6fc0\u6d3b\u7684\u957f\u671f\u6743\u76ca\u4e0d\u53d7\u5f71\u54cd";
        }
        if (!permanent) {
            if (startedAt > 0L) {
                // Trial start and expiry are stored in seconds since the epoch, so they are
                // multiplied by 1000 before formatting.
                text = text + "\n\u8bd5\u7528\u5f00\u59cb\uff1a" + format.format(new Date(startedAt * 1000L));
            }
            if (expiresAt > 0L) {
                text = text + " \u00b7 \u51c6\u786e\u5230\u671f\uff1a" + format.format(new Date(expiresAt * 1000L));
            }
        }
        entitlementText.setText("\u5f53\u524d\u6743\u76ca\uff1a" + text);
        // Rebuild the tiles only when the set of unlocked items changed.
        StringBuilder signature = new StringBuilder();
        // For example, three built tiles of which only the second is unlocked give "010".
        for (String key : previewViews.keySet()) {
            signature.append(hasRights(key) ? '1' : '0');
        }
        String current = signature.toString();
        if (!current.equals(stateSignature)) {
            // The signature is stored before setMode runs, so the refreshEntitlement inside
            // setMode sees no change and the rebuild does not recurse.
            stateSignature = current;
            refreshUi();
            // On the mine tab a change in ownership also changes which tiles and sections are
            // shown, so setMode is run again.
            if ("mine".equals(mode)) {
                setMode(mode);
            }
        }
        updateTrialButton(remaining);
        // Only callers that changed rights pass true; the one-second task passes false so the
        // service is not told every second.
        if (notifyService) {
            KnobService service = this.knobService;
            if (service != null) {
                service.onEntitlementsChanged();
            }
        }
    }

    private void startTrialPurchase(String theme, String car) {
        licenseManager.claimTrialItems(theme, car, message -> onTrialStarted(message));
    }

    /**
     * Labels and enables the trial button with the same branches as startTrial, after first
     * checking whether currentKey already has a usable long-term product.
     */
    private void updateTrialButton(long remaining) {
        if (trialButton == null) {
            return;
        }
        if (licenseManager.hasUsableProduct(EntitlementManager.themeIdFor(currentKey))) {
            styleButtonState(trialButton, "\u5f53\u524d\u6b3e\u957f\u671f\u6743\u76ca\u5df2\u5f00\u901a", false, false);
            return;
        }
        if (remaining > 0L && !licenseManager.hasTrialCardOrCar()) {
            styleButtonState(trialButton,
                    "\u9009\u62e9\u8bd5\u7528\u4e3b\u9898\u548c\u8f66\u6a21 \u00b7 \u6cbf\u7528\u539f\u5230\u671f\u65f6\u95f4",
                    true, true);
            return;
        }
        if (remaining < 0L && licenseManager.hasTrialCardOrCar()) {
            styleButtonState(trialButton, "\u6062\u590d\u5df2\u9009\u62e9\u7684\u8bd5\u7528\u6743\u76ca", false, true);
            return;
        }
        if (remaining > 0L) {
            styleButtonState(trialButton, "\u8bd5\u7528\u4e2d \u00b7 \u5269\u4f59 " + formatCountdown(remaining), false,
                    false);
            return;
        }
        if (remaining == 0L) {
            if (hasLongTermRights()) {
                styleButtonState(trialButton, "\u957f\u671f\u6743\u76ca\u5df2\u5f00\u901a", false, false);
            } else {
                styleButtonState(trialButton, "\u8bd5\u7528\u5df2\u7ed3\u675f \u00b7 \u53bb\u6fc0\u6d3b\u957f\u671f", false,
                        true);
            }
            return;
        }
        styleButtonState(trialButton, "\u4e09\u5929\u514d\u8d39\u8bd5\u7528", true, true);
    }

    /**
     * Second step of the trial choice: a negative or out-of-range index does nothing; otherwise a
     * confirmation naming both choices starts the claim.
     */
    private void onTrialCarChosen(String card, DialogInterface dialog, int which) {
        if (which >= 0) {
            String[] cars = DeviceRepository.CAR_SKIN_IDS;
            if (which < cars.length) {
                String car = cars[which];
                ViewFactory.showConfirmDialog(activity, "\u9886\u53d6\u5e76\u7acb\u5373\u5f00\u59cb",
                        "\u4e09\u5929\u514d\u8d39\u8bd5\u7528 \u00b7 \u540c\u8f66\u4ec5\u4e00\u6b21",
                        "\u672c\u6b21\u9009\u62e9\uff1a" + DeviceRepository.getCardLabel(card) + " + "
                        + DeviceRepository.getCarSkinLabel(car)
                        + "\u3002\u4ec5\u8fd9\u4e00\u4e2a\u4e3b\u9898\u548c\u4e00\u4e2a\u8f66\u6a21\u53ef\u8bd5\u7528\uff0c\u786e\u8ba4\u540e\u8fde\u7eed\u8ba1\u65f6 72 \u5c0f\u65f6\uff0c\u9501\u8f66\u3001\u65ad\u7f51\u4e0d\u6682\u505c\uff0c\u91cd\u88c5\u4e0d\u91cd\u7f6e\uff0c\u4e0d\u80fd\u6362\u9009\u3002\u5230\u671f\u540e\u5206\u522b\u6fc0\u6d3b\u624d\u53ef\u7ee7\u7eed\u4f7f\u7528\uff1b\u672a\u6fc0\u6d3b\u7684\u6837\u5f0f\u81ea\u52a8\u56de\u5230\u666e\u901a\u6837\u5f0f\uff0c\u914d\u7f6e\u4fdd\u7559\u3002\u65e7\u8bd5\u7528\u6cbf\u7528\u539f\u5230\u671f\u65f6\u95f4\u3002",
                        "\u786e\u8ba4\u8fd9\u4e24\u4e2a\u9009\u62e9\u5e76\u5f00\u59cb", false, () -> startTrialPurchase(card, car));
            }
        }
    }

    /**
     * Starts a catalog fetch in a fixed order: dialogs are closed, the request id is bumped,
     * loading is set only when there is a follow-up, and the old prices are cleared and repainted
     * so nothing stale is shown while waiting.
     */
    private void loadPrices(Runnable onLoaded) {
        dismissShop();
        dismissPreview();
        int id = ++requestId;
        loading = onLoaded != null;
        priceObjects.clear();
        refreshUi();
        // The captured id lets onPricesLoaded recognise and drop responses that a later load or
        // pause has made stale.
        licenseManager.fetchCatalog((error, data) -> onPricesResult(id, onLoaded, error, data));
    }

    /**
     * which indexes DeviceRepository.THEME_IDS; a negative or out-of-range index is ignored.
     */
    private void onTrialCardChosen(DialogInterface dialog, int which) {
        if (which >= 0) {
            String[] cards = DeviceRepository.THEME_IDS;
            if (which < cards.length) {
                String card = cards[which];
                ViewFactory.showListDialog(activity, "\u9009\u62e9\u552f\u4e00\u8bd5\u7528\u8f66\u6a21",
                        "\u7b2c\u4e8c\u6b65\uff1a\u8bf7\u9009\u62e9\u4e00\u4e2a\u8f66\u6a21\uff1b\u9886\u53d6\u540e\u4e24\u4e2a\u9009\u62e9\u5747\u4e0d\u80fd\u66f4\u6362",
                        DeviceRepository.THEME_LABELS_ZH, null,
                        (carDialog, carChoice) -> onTrialCarChosen(card, carDialog, carChoice));
            }
        }
    }

    /**
     * The restore result comes back through onRestored, which toasts and refreshes.
     */
    private void restoreRights() {
        toast("\u6b63\u5728\u6309\u672c\u8f66\u5b8c\u6574 VIN \u6062\u590d\u2026");
        licenseManager.restorePurchases(message -> onRestored(message));
    }

    /**
     * Turns the category's overlay off on each selected device: "card" clears the 3D cards flag,
     * "car" the drive-model flag, and any other category the adjust flag. The toast compares the
     * count of successful saves with the number of devices to report full or partial success.
     */
    private void applyFreeStyle(String category, View v) {
        List<String> devices = selectedOrToast(category);
        if (devices.isEmpty()) {
            return;
        }
        int saved = 0;
        for (String id : devices) {
            if ("card".equals(category) ? catalog.setOverlayCards3d(id, false)
                    : "car".equals(category) ? catalog.setOverlayDriveModel(id, false)
                    : catalog.setAdjustEnabled(id, false)) {
                saved++;
            }
        }
        refreshService();
        refreshUi();
        toast(saved == devices.size() ? "\u5df2\u4e3a\u5df2\u9009\u8bbe\u5907\u5e94\u7528\u666e\u901a\u6837\u5f0f"
                : "\u90e8\u5206\u8bbe\u5907\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
    }

    /**
     * Adds an equal-weight 72 dp button to a row, with a 10 dp gap before every button except the
     * first.
     */
    private TextView addShortButton(LinearLayout row, String text, boolean primary, Runnable action) {
        TextView button = ViewFactory.createButton(activity, text, primary);
        button.setTypeface(null, Typeface.BOLD);
        button.setOnClickListener(v -> runButtonAction(action, v));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(72), 1.0F);
        if (row.getChildCount() > 0) {
            params.leftMargin = dp(10);
        }
        row.addView(button, params);
        return button;
    }

    /**
     * Deferred grid builder queued by lazyGridWithColumns.
     */
    private void fillGrid(LinearLayout holder, String[] keys, int columns) {
        holder.addView(createThemeGrid(keys, columns));
    }

    /**
     * Applies an adjust style to the devices only if it is entitled and every device could be
     * saved. For mist or night pro styles it then offers a day/night colour choice. It returns
     * true only after a successful save.
     */
    private boolean applyAdjustSkin(List<String> devices, String style) {
        String message;
        if (!licenseManager.hasAdjustOption(style)) {
            message = "\u5f53\u524d\u6837\u5f0f\u672a\u89e3\u9501\uff0c\u8bf7\u5148\u8d2d\u4e70\u6216\u6062\u590d\u6743\u76ca";
        } else {
            if (catalog.setAdjustStyleForAll(devices, style)) {
                if (DeviceRepository.isMistOrNightPro(style)) {
                    ViewFactory.showChoiceDialog(activity, "\u663c\u591c\u663e\u793a",
                            "\u53ea\u5207\u6362\u5f53\u524d\u4e3b\u9898\u7684\u663c\u591c\u914d\u8272\uff0c\u4fdd\u7559\u539f\u6709\u8bbe\u8ba1\u4e0e\u8d2d\u4e70\u6743\u76ca\u3002\u4e0d\u80fd\u786e\u8ba4\u81ea\u52a8\u663c\u591c\u7684\u8f66\u578b\u8bf7\u9009\u56fa\u5b9a\u3002",
                            new String[]{"\u8ddf\u968f\u7cfb\u7edf", "\u56fa\u5b9a\u767d\u5929\u914d\u8272",
                            "\u56fa\u5b9a\u591c\u95f4\u914d\u8272", "\u4f7f\u7528\u4e3b\u9898\u9ed8\u8ba4\u914d\u8272"},
                            (dialog, which) -> onDayNightChosen(devices, dialog, which));
                }
                refreshService();
                refreshUi();
                toast("\u5df2\u4e3a " + devices.size() + " \u53f0\u8bbe\u5907\u5e94\u7528" + displayNameFor(style)
                        + "\uff0c\u6309\u952e\u5c55\u793a\u6a21\u5f0f\u9009\u62e9\u8c03\u8282\u6761\u540e\u751f\u6548");
                return true;
            }
            message = "\u6837\u5f0f\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5";
        }
        toast(message);
        return false;
    }

    /**
     * Adds one titled lazy grid per colour group. The colours rows and labels line up index for
     * index, 17 of each, which is also the loop bound; every grid uses the column count given by
     * build.
     */
    private void addDailyColors(LinearLayout section, int columns) {
        TextView title = ViewFactory.createDialogTitle(activity, "\u65e5\u5e38\u6539\u8272");
        registerSectionView(title);
        addWithTopMargin(section, title, 18);
        String[][] colors = {
                {"daily_galaxy_a7_pearl_white", "daily_galaxy_a7_obsidian_black",
                        "daily_galaxy_a7_liquid_silver", "daily_galaxy_a7_red"},
                {"daily_galaxy_e5_pearl_white", "daily_galaxy_e5_obsidian_black",
                        "daily_galaxy_e5_liquid_silver"},
                {"daily_galaxy_l6_pearl_white", "daily_galaxy_l6_obsidian_black",
                        "daily_galaxy_l6_liquid_silver"},
                {"daily_galaxy_l7_pearl_white", "daily_galaxy_l7_obsidian_black",
                        "daily_galaxy_l7_liquid_silver"},
                {"daily_galaxy_xy8_pearl_white", "daily_galaxy_xy8_obsidian_black",
                        "daily_galaxy_xy8_liquid_silver"},
                {"daily_boyue_l_pearl_white", "daily_boyue_l_obsidian_black", "daily_boyue_l_liquid_silver"},
                {"daily_lynk06emp_pearl_white", "daily_lynk06emp_obsidian_black",
                        "daily_lynk06emp_liquid_silver"},
                {"daily_lynk07emp_pearl_white", "daily_lynk07emp_obsidian_black",
                        "daily_lynk07emp_liquid_silver"},
                {"daily_lynk07gt_pearl_white", "daily_lynk07gt_obsidian_black",
                        "daily_lynk07gt_liquid_silver"},
                {"daily_lynk08_pearl_white", "daily_lynk08_obsidian_black", "daily_lynk08_liquid_silver"},
                {"daily_lynk10emp_pearl_white", "daily_lynk10emp_obsidian_black",
                        "daily_lynk10emp_liquid_silver"},
                {"daily_lynk10ev_pearl_white", "daily_lynk10ev_obsidian_black",
                        "daily_lynk10ev_liquid_silver"},
                {"daily_lynk10jia_pearl_white", "daily_lynk10jia_obsidian_black",
                        "daily_lynk10jia_liquid_silver"},
                {"daily_lynk20_pearl_white", "daily_lynk20_obsidian_black", "daily_lynk20_liquid_silver",
                        "daily_lynk20_aurora_purple", "daily_lynk20_original_lavender"},
                {"daily_lynk900_pearl_white", "daily_lynk900_obsidian_black",
                        "daily_lynk900_liquid_silver", "daily_lynk900_matte_black", "daily_lynk900_red"},
                {"daily_lynk900l_pearl_white", "daily_lynk900l_obsidian_black",
                        "daily_lynk900l_liquid_silver", "daily_lynk900l_cement_gray", "daily_lynk900l_red"},
                {"daily_lynk_z20_pearl_white", "daily_lynk_z20_obsidian_black",
                        "daily_lynk_z20_liquid_silver"}};
        String[] labels = {"\u94f6\u6cb3 A7", "\u94f6\u6cb3 E5", "\u94f6\u6cb3 L6", "\u94f6\u6cb3 L7", "\u661f\u8000 8",
                "\u535a\u8d8a L", "\u9886\u514b 06 EM-P", "\u9886\u514b 07 EM-P", "\u9886\u514b 07 GT",
                "\u9886\u514b 08", "\u9886\u514b 10 EM-P", "\u9886\u514b 10 \u7eaf\u7535", "\u9886\u514b 10+",
                "\u9886\u514b 20", "\u9886\u514b 900", "\u9886\u514b 900L", "\u9886\u514b Z20"};
        for (int index = 0; index < 17; index++) {
            TextView label = ViewFactory.createBodyText(activity, labels[index]);
            registerSectionView(label);
            addWithTopMargin(section, label, 14);
            section.addView(lazyGridWithColumns(colors[index], columns));
        }
    }

    private void onPricesResult(int id, Runnable onLoaded, String error, JSONObject data) {
        onPricesLoaded(id, error, data, onLoaded);
    }

    /**
     * Static so other code can read a device's stored style for a mode: "car" gives the normalized
     * drive skin, "adjust" the normalized adjust key, and any other mode, "mine" included, the
     * normalized card style.
     */
    static String resolveKey(DeviceRepository catalog, String option, String mode) {
        if ("car".equals(mode)) {
            return DeviceRepository.normalizeBrandCode(catalog.getDriveSkin(option));
        }
        if ("adjust".equals(mode)) {
            return DeviceRepository.normalizeSkin(catalog.getAdjustKey(option));
        }
        return DeviceRepository.normalizeClassicSkin(catalog.getMenuOverlayCardStyle(option));
    }

    /**
     * Builds one device tile in a row with its name and two chip rows; the style chips sit in a
     * horizontal scroll view so long labels do not widen the tile. The chips themselves are filled
     * by refreshTiles.
     */
    private DeviceTile createTile(LinearLayout row, String id, String name, boolean current, boolean supportsMenu,
            boolean selected) {
        LinearLayout container = ViewFactory.createColumn(activity);
        container.setPadding(dp(16), dp(14), dp(16), dp(14));
        container.setMinimumHeight(dp(112));
        TextView nameView = new TextView(ViewFactory.themedContext(activity));
        nameView.setText(name);
        nameView.setTypeface(null, Typeface.BOLD);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
        nameView.setTextColor(activity.getResources().getColor(R.color.text));
        nameView.setMaxLines(2);
        LinearLayout statusChips = ViewFactory.createRow(activity);
        statusChips.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout styleChips = ViewFactory.createRow(activity);
        styleChips.setGravity(Gravity.CENTER_VERTICAL);
        HorizontalScrollView chipScroll = new HorizontalScrollView(activity);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipScroll.setFillViewport(false);
        chipScroll.addView(styleChips);
        container.addView(nameView);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(8);
        container.addView(statusChips, statusParams);
        LinearLayout.LayoutParams styleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        styleParams.topMargin = dp(8);
        container.addView(chipScroll, styleParams);
        DeviceTile tile = new DeviceTile(id, name, current, supportsMenu, container, nameView, statusChips,
                styleChips, selected);
        // The listener captures the tile object, so toggling flips the same instance that tiles
        // maps to.
        container.setOnClickListener(v -> toggleDevice(tile, v));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
        if (row.getChildCount() > 0) {
            params.leftMargin = dp(10);
        }
        row.addView(container, params);
        return tile;
    }

    private void onRestored(String message) {
        showResult(message, "\u5df2\u5b8c\u6210\u672c\u8f66\u4e3b\u9898\u6743\u76ca\u6062\u590d");
    }

    /**
     * The title added here is child 0 of the section, which setMode depends on to show titles only
     * on the mine tab.
     */
    private LinearLayout addSection(LinearLayout parent, String key, String title) {
        LinearLayout section = ViewFactory.createColumn(activity);
        section.addView(ViewFactory.createDialogTitle(activity, title));
        addWithTopMargin(parent, section, 18);
        sections.put(key, section);
        return section;
    }

    private void addWithTopMargin(LinearLayout parent, View view, int marginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(marginDp);
        parent.addView(view, params);
    }

    /**
     * Maps the dialog index to a stored value: 0 auto, 1 light, 2 dark, and 3, the theme default,
     * to an empty string.
     */
    private void onDayNightChosen(List<String> devices, DialogInterface dialog, int which) {
        String value = which == 0 ? "auto" : which == 1 ? "light" : which == 2 ? "dark" : "";
        if (!catalog.setDayNightForAll(devices, value)) {
            toast("\u663c\u591c\u914d\u8272\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
            return;
        }
        refreshService();
        refreshUi();
    }

    /**
     * Only built preview tiles are checked, so a category whose grid has not been built yet counts
     * as having no owned keys.
     */
    private boolean hasActiveKey(String category) {
        for (String option : previewViews.keySet()) {
            if (category.equals(categoryOf(option)) && hasRights(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The label depends only on whether getSelectorDisplayId is non-zero; the click always goes to
     * openDashboardPreview for this section.
     */
    private void addDashboardPreviewButton(LinearLayout section, PickerKinds.PanelMode type) {
        boolean dashboard = catalog.getSelectorDisplayId() != 0;
        View button = ViewFactory.createButton(activity,
                dashboard ? "\u5728\u4eea\u8868\u9884\u89c8\u5e76\u8c03\u6574\u4f4d\u7f6e"
                : "\u9884\u89c8\u5e76\u8c03\u6574\u4f4d\u7f6e", false);
        button.setOnClickListener(v -> openDashboardPreview(type, v));
        addWithTopMargin(section, button, 12);
    }

    private void onResourcesRestored() {
        refreshService();
        refreshUi();
        toast("\u539f\u6765\u7684\u4e3b\u9898\u548c\u8f66\u6a21\u5df2\u6062\u590d\uff0c\u914d\u7f6e\u4fdd\u6301\u4e0d\u53d8");
    }

    /**
     * Switches tabs. It first builds deferred grids (all of them for mine, only the chosen tab's
     * otherwise), then picks an owned currentKey on mine, sets the visibility of sections, section
     * titles, browse-only views, the empty hint and tiles, styles the tabs, and finally resyncs
     * currentKey and repaints.
     */
    private void setMode(String selectedMode) {
        mode = selectedMode;
        if ("mine".equals(selectedMode)) {
            // Iterating a copy of the lists lets the callbacks run without touching the map being
            // iterated; the map is cleared afterwards so no builder runs twice.
            Iterator<List<Runnable>> iterator = new ArrayList<>(pendingRunnables.values()).iterator();
            while (iterator.hasNext()) {
                for (Runnable callback : iterator.next()) {
                    callback.run();
                }
            }
            pendingRunnables.clear();
        } else {
            List<Runnable> callbacks = pendingRunnables.remove(selectedMode);
            if (callbacks != null) {
                for (Runnable callback : callbacks) {
                    callback.run();
                }
            }
        }
        boolean mine = "mine".equals(selectedMode);
        boolean hasMineContent = false;
        for (String key : previewViews.keySet()) {
            if (hasRights(key)) {
                // Once currentKey is replaced with an owned key the check stops firing, so the
                // first owned key in previewViews order becomes current when the old one is not
                // owned.
                if (mine && !hasRights(currentKey)) {
                    currentKey = key;
                }
                hasMineContent = true;
            }
        }
        previewSection.setVisibility(mine && !hasMineContent ? View.GONE : View.VISIBLE);
        for (Map.Entry<String, LinearLayout> entry : sections.entrySet()) {
            String key = entry.getKey();
            boolean visible = selectedMode.equals(key);
            if (mine) {
                // On mine, the mine section and every category with at least one owned tile are
                // shown; on other tabs only the section whose key equals the mode.
                visible = "mine".equals(key) || hasActiveKey(key);
            }
            entry.getValue().setVisibility(visible ? View.VISIBLE : View.GONE);
            // Section titles are shown only on the mine tab, where several category sections
            // appear together; on a single-category tab the tab itself names it.
            View header = entry.getValue().getChildCount() > 0 ? entry.getValue().getChildAt(0) : null;
            if (header != null && !"mine".equals(key)) {
                header.setVisibility(mine ? View.VISIBLE : View.GONE);
            }
        }
        for (View view : sectionViews) {
            view.setVisibility(mine ? View.GONE : View.VISIBLE);
        }
        View hint = emptyMineHint;
        if (hint != null) {
            hint.setVisibility(mine && !hasMineContent ? View.VISIBLE : View.GONE);
        }
        for (Map.Entry<String, PreviewTile> entry : previewViews.entrySet()) {
            // On mine only owned tiles stay visible; every other tab shows all tiles.
            entry.getValue().container.setVisibility(mine && !hasRights(entry.getKey()) ? View.GONE : View.VISIBLE);
        }
        for (Map.Entry<String, TextView> entry : tabViews.entrySet()) {
            boolean selected = selectedMode.equals(entry.getKey());
            entry.getValue().setSelected(selected);
            if (selected) {
                ThemeColors.applyButtonTheme(activity, entry.getValue());
                continue;
            }
            entry.getValue().setBackgroundResource(R.drawable.bg_card_inner);
            entry.getValue().setTextColor(activity.getResources().getColor(R.color.text_secondary));
        }
        // On mine, currentKey was chosen from owned keys above, so it is not overwritten from
        // device settings.
        if (!mine) {
            syncCurrentOption();
        }
        refreshTiles();
        refreshUi();
        refreshEntitlement(false);
    }

    /**
     * Single-line bold chip with its own background and colour, cut off with an ellipsis at 168 dp
     * and spaced 8 dp from the previous chip.
     */
    private void addChip(LinearLayout row, String text, int background, int color) {
        TextView chip = new TextView(ViewFactory.themedContext(activity));
        chip.setText(text);
        chip.setSingleLine(true);
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setMaxWidth(dp(168));
        chip.setGravity(Gravity.CENTER);
        chip.setTypeface(null, Typeface.BOLD);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
        chip.setTextColor(activity.getResources().getColor(color));
        chip.setBackgroundResource(background);
        chip.setPadding(dp(12), dp(6), dp(12), dp(6));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (row.getChildCount() > 0) {
            params.leftMargin = dp(8);
        }
        row.addView(chip, params);
    }

    /**
     * If nothing is missing it only toasts; otherwise ResourceLoader asks to download the list and
     * calls onResourcesRestored when done.
     */
    private void onDownloadMissingClicked(View v) {
        List missing = ResourceLoader.getInstance(activity).findMissingRoles(catalog);
        if (missing.isEmpty()) {
            toast("\u6b63\u5728\u4f7f\u7528\u7684\u8d44\u6e90\u5df2\u5c31\u7eea");
            return;
        }
        ResourceLoader.getInstance(activity).confirmDownload(activity, missing, () -> onResourcesRestored());
    }

    /**
     * Card keys are normalized to their classic skin so they match the grid keys, null becomes the
     * default car key, and adjust styles and other car keys are kept as given.
     */
    private void selectOption(String option) {
        if (!DeviceRepository.isProStyle(option)) {
            if (DeviceRepository.isKnownDeviceId(option)) {
                option = DeviceRepository.normalizeClassicSkin(option);
            } else if (option == null) {
                option = DEFAULT_CAR_KEY;
            }
        }
        this.currentKey = option;
        refreshUi();
        refreshEntitlement(false);
    }

    /**
     * Prefers the trimmed catalog name of the style's adjust product and falls back to the
     * repository's skin name when the catalog has no item or an empty name.
     */
    private String displayNameFor(String style) {
        JSONObject item = priceObjects.get(EntitlementManager.adjustThemeIdFor(style));
        String name = "";
        if (item != null) {
            name = item.optString("name", "").trim();
        }
        return name.isEmpty() ? DeviceRepository.getSkinName(style) : name;
    }

    private void onTabClicked(String tabKey, View v) {
        setMode(tabKey);
    }

    private List<String> selectedForMode() {
        return selectedOrToast(mode);
    }

    /**
     * Static labels for a device's card, car and adjust styles. Each label is the applied style
     * only when the overlay is on and the matching entitlement or applied check passes; otherwise
     * it is the plain default label. A resolvable card package adds its name and version.
     */
    static String[] describeDevice(Context context, DeviceRepository catalog, String id) {
        boolean card = catalog.isMenuOverlayCards3d(id) && ThemePackageManager.isEntitled(context, catalog, id);
        boolean car = catalog.isOverlayDriveModel(id) && ThemePackageManager.isApplied(context, catalog, id);
        boolean adjust = catalog.isMenuOverlayAdjusted(id)
                && EntitlementManager.getInstance(context).hasAdjustOption(catalog.getAdjustKey(id));
        ThemePackage cardPackage;
        if (card) {
            cardPackage = ThemePackageManager.getInstance(context).resolvePackage(catalog, id);
        } else {
            cardPackage = null;
        }
        String cardLabel = cardPackage == null ? DeviceRepository.getCardLabel(catalog.getMenuOverlayCardStyle(id))
                : cardPackage.name + " \u00b7 v" + cardPackage.version;
        return new String[]{!card ? "\u666e\u901a\u5361\u7247" : cardLabel,
                car ? DeviceRepository.getCarSkinLabel(catalog.getDriveSkin(id)) : "\u666e\u901a\u8f66\u6a21",
                adjust ? DeviceRepository.getSkinName(catalog.getAdjustKey(id)) : "\u666e\u901a\u8c03\u8282"};
    }

    /**
     * Toggles the rights panel and sets the toggle's text to match its new state.
     */
    private static void toggleRightsPanel(LinearLayout panel, TextView toggle, View v) {
        boolean expand = panel.getVisibility() != View.VISIBLE;
        panel.setVisibility(expand ? View.VISIBLE : View.GONE);
        toggle.setText(expand ? "\u6536\u8d77\u6743\u76ca\u64cd\u4f5c"
                : "\u5c55\u5f00\u8bd5\u7528\u3001\u6fc0\u6d3b\u4e0e\u8d2d\u4e70");
    }

    /**
     * Like selectedKeys but for an explicit category, and it toasts when the result is empty: card
     * and car ask for a menu-capable knob, adjust and mine ask for any device.
     */
    private List<String> selectedOrToast(String category) {
        List<String> selected = new ArrayList<>();
        for (DeviceTile tile : tiles.values()) {
            if (tile.selected && supportsMode(tile, category)) {
                selected.add(tile.id);
            }
        }
        if (selected.isEmpty()) {
            toast(!"adjust".equals(category) && !"mine".equals(category)
                    ? "\u8bf7\u9009\u4e2d\u652f\u6301\u83dc\u5355\u7684\u65cb\u94ae\uff1b\u6309\u952e\u8bbe\u5907\u53ef\u5728\u8c03\u8282\u76ae\u80a4\u4e2d\u5e94\u7528"
                    : "\u8bf7\u5148\u9009\u4e2d\u81f3\u5c11\u4e00\u53f0\u8bbe\u5907");
        }
        return selected;
    }

    /**
     * Joins the three labels of describeDevice into one line.
     */
    static String describeDeviceLine(Context context, DeviceRepository catalog, String id) {
        String[] styles = describeDevice(context, catalog, id);
        return styles[0] + " \u00b7 " + styles[1] + " \u00b7 " + styles[2];
    }

    private void onBuyClicked(View v) {
        if (hasLongTermRights()) {
            return;
        }
        openPurchase();
    }

    /**
     * Adds the car purchase block to a preview body and returns false when no catalog item exists,
     * so showCarPreview can fall back to a plain locked message.
     */
    private boolean addCarPurchase(LinearLayout body, String key, String name) {
        String productId = EntitlementManager.themeIdFor(key);
        JSONObject item = priceObjects.get(productId);
        if (item == null) {
            return false;
        }
        String price = item.optString("priceLabel", "\u4ef7\u683c\u4ee5\u5c0f\u94fa\u4e3a\u51c6");
        String url = item.optString("purchaseUrl", "");
        // Without a purchase URL the text explains that no link is set yet and no QR or copy
        // button is added; activation and phone entry stay available.
        boolean hasUrl = url != null && url.length() > 0;
        body.addView(ViewFactory.createDialogTitle(activity, name + " \u00b7 " + price + " \u957f\u671f"));
        body.addView(ViewFactory.createSecondaryText(activity, licenseManager.describeStatus(productId)));
        String text;
        if (hasUrl) {
            text = "\u8d2d\u4e70\u5bf9\u5e94\u4ef7\u683c\u6863\u7684\u8f66\u6a21\u4efb\u9009\u5361\u540e\uff0c\u53ef\u9009\u62e9\u540c\u7c7b\u522b\u3001\u540c\u4ef7\u683c\u6863\u7684\u4e00\u6b3e\u6fc0\u6d3b\u3002\u672c\u6b21\u9009\u62e9\uff1a\u201c"
                    + name
                    + "\u201d\u3002\u9996\u6b21\u6210\u529f\u540e\u7ed1\u5b9a\u8fd9\u6b3e\u4e0e\u672c\u8f66\uff0c\u4e0d\u80fd\u6362\u6b3e\u6216\u8f6c\u8f66\uff1b\u540c\u8f66\u91cd\u88c5\u53ef\u6062\u590d\u3002\u5df2\u6709\u6743\u76ca\u65e0\u9700\u91cd\u590d\u8d2d\u4e70\u3002";
        } else {
            text = "\u5f53\u524d\u4ef7\u683c\u6863\u5c1a\u672a\u914d\u7f6e\u8d2d\u4e70\u94fe\u63a5\u3002\u53ef\u5148\u7528\u540c\u4ef7\u4efb\u9009\u5361\u6216\u672c\u6b3e\u65e7\u5361\u6fc0\u6d3b\u201c"
                    + name
                    + "\u201d\uff1b\u8054\u7f51\u5237\u65b0\u540e\u53ef\u5728\u6b64\u67e5\u770b\u4e8c\u7ef4\u7801\u3002";
        }
        body.addView(ViewFactory.createBodyText(activity, text));
        if (hasUrl) {
            QrCodeView qr = new QrCodeView(ViewFactory.themedContext(activity));
            qr.setContent(url);
            qr.setContentDescription(name + "\u8d2d\u4e70\u4e8c\u7ef4\u7801");
            LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(280), dp(280));
            qrParams.gravity = Gravity.CENTER_HORIZONTAL;
            body.addView(qr, qrParams);
            body.addView(ViewFactory.createBodyText(activity, url));
        }
        LinearLayout actions = ViewFactory.createRow(activity);
        if (hasUrl) {
            addShortButton(actions, "\u590d\u5236\u8d2d\u4e70\u94fe\u63a5", false, () -> copySingleLink(name, url));
        }
        addShortButton(actions, "\u6fc0\u6d3b\u6b64\u5355\u54c1", true, () -> activateSingle(productId));
        addWithTopMargin(body, actions, 12);
        LinearLayout moreActions = ViewFactory.createRow(activity);
        addShortButton(moreActions, "\u624b\u673a\u626b\u7801\u8f93\u7801", false, () -> phoneEntryForSingle(productId));
        addShortButton(moreActions, "\u9009\u62e9\u9996\u6b21\u8bd5\u7528", false, () -> startTrial());
        addWithTopMargin(body, moreActions, 10);
        return true;
    }

    private List<String> selectedCardDevices() {
        return selectedOrToast("card");
    }

    /**
     * Builds the whole page, then starts it in a fixed order at the end. Grids are queued rather
     * than built, and device tiles come from the catalog profiles with their initial selection.
     */
    private void build() {
        LinearLayout layout = ViewFactory.createColumn(activity);
        layout.addView(ViewFactory.createDialogTitle(activity, "\u4e3b\u9898"));
        (resourceHintButton = ViewFactory.createButton(activity,
                "\u8865\u4e0b\u8f7d\u6b63\u5728\u4f7f\u7528\u7684\u4e3b\u9898 / \u8f66\u6a21\u8d44\u6e90", false))
                .setOnClickListener(v -> onDownloadMissingClicked(v));
        // Visibility is set right away because refreshUi only updates it later.
        resourceHintButton.setVisibility(ResourceLoader.getInstance(activity).findMissingRoles(this.catalog).isEmpty()
                ? View.GONE : View.VISIBLE);
        layout.addView(resourceHintButton);
        layout.addView(ViewFactory.createBodyText(activity,
                "\u5148\u770b\u88c5\u626e\uff0c\u518d\u9009\u8bbe\u5907\u5e94\u7528\u3002\u6309\u952e\u8bbe\u5907\u53ef\u4f7f\u7528\u8c03\u8282\u4e0e\u5f00\u5173\u76ae\u80a4\uff0c\u514d\u8d39\u666e\u901a\u6837\u5f0f\u968f\u65f6\u53ef\u6362\u3002"));
        HorizontalScrollView tabScroll = new HorizontalScrollView(activity);
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabRow = ViewFactory.createRow(activity);
        String[] tabKeys = {"card", "car", "adjust", "mine"};
        String[] tabLabels = {"\u5361\u7247", "\u8f66\u6a21", "\u8c03\u8282\u6761", "\u6211\u7684\u4e3b\u9898"};
        // Tab keys and labels are parallel arrays; each tab is stored in tabViews so setMode can
        // style the selected one.
        for (int index = 0; index < 4; index++) {
            String tabKey = tabKeys[index];
            TextView tab = ViewFactory.createButton(activity, tabLabels[index], false);
            tab.setMinWidth(dp(132));
            tab.setMinHeight(dp(72));
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(null, Typeface.BOLD);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
            tab.setOnClickListener(v -> onTabClicked(tabKey, v));
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(-2, dp(72));
            if (index > 0) {
                tabParams.leftMargin = dp(12);
            }
            tabRow.addView(tab, tabParams);
            tabViews.put(tabKey, tab);
        }
        tabScroll.addView(tabRow);
        addWithTopMargin(layout, tabScroll, 18);
        layout.addView(previewSection = ViewFactory.createColumn(activity));
        previewSection.addView(buildPreviewHeader());
        entitlementText = ViewFactory.createBodyText(activity, "");
        LinearLayout.LayoutParams entitlementParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        entitlementParams.topMargin = dp(18);
        previewSection.addView(entitlementText, entitlementParams);
        LinearLayout rightsPanel = ViewFactory.createColumn(activity);
        rightsPanel.setVisibility(View.GONE);
        TextView rightsToggle = ViewFactory.createButton(activity,
                "\u5c55\u5f00\u8bd5\u7528\u3001\u6fc0\u6d3b\u4e0e\u8d2d\u4e70", false);
        rightsToggle.setOnClickListener(v -> toggleRightsPanel(rightsPanel, rightsToggle, v));
        addWithTopMargin(previewSection, rightsToggle, 10);
        addWithTopMargin(previewSection, rightsPanel, 10);
        rightsPanel.addView(ViewFactory.createBodyText(activity,
                "\u6743\u76ca\u6309\u8f66\u8f86\u8d2d\u4e70\uff1b\u5177\u4f53\u88c5\u626e\u6309\u8bbe\u5907\u5206\u522b\u5e94\u7528\u3002\u8bd5\u7528\u5230\u671f\u6216\u6743\u76ca\u4e0d\u53ef\u7528\u65f6\u81ea\u52a8\u56de\u5230\u6bcf\u53f0\u8bbe\u5907\u6700\u540e\u4f7f\u7528\u7684\u666e\u901a\u6837\u5f0f\uff0c\u914d\u7f6e\u4e0d\u4f1a\u5220\u9664\u3002"));
        LinearLayout trialRow = ViewFactory.createRow(activity);
        // trialButton is kept so updateTrialButton can relabel and enable it.
        trialButton = addShortButton(trialRow, "\u4e09\u5929\u514d\u8d39\u8bd5\u7528", true, () -> startTrial());
        addShortButton(trialRow, "\u6fc0\u6d3b\u5361\u5bc6", false, () -> activateCurrent());
        addWithTopMargin(rightsPanel, trialRow, 18);
        LinearLayout restoreRow = ViewFactory.createRow(activity);
        addShortButton(restoreRow, "\u624b\u673a\u626b\u7801\u8f93\u7801", false, () -> phoneEntryForCurrent());
        addShortButton(restoreRow, "\u6062\u590d\u672c\u8f66\u6743\u76ca", false, () -> restoreRights());
        addWithTopMargin(rightsPanel, restoreRow, 10);
        (buyButton = ViewFactory.createButton(activity,
                "\u8d2d\u4e70\u5f53\u524d\u9009\u62e9\u7684\u4e3b\u9898 / \u8f66\u6a21", false))
                .setOnClickListener(v -> onBuyClicked(v));
        LinearLayout.LayoutParams buyParams = new LinearLayout.LayoutParams(-1, dp(72));
        buyParams.topMargin = dp(10);
        rightsPanel.addView(buyButton, buyParams);
        LinearLayout cardSection = addSection(layout, "card", "\u5361\u7247");
        // The free-style button is registered so it disappears on the mine tab.
        registerSectionView(addFreeStyleButton(cardSection, "\u4f7f\u7528\u514d\u8d39\u666e\u901a\u5361\u7247", "card"));
        cardSection.addView(lazyGrid(new String[]{"classic", "neon_glass", "soft_cockpit", "cyber_metal", "lumen_flow",
                "aurora_life", "goddess_card", "glass_light", "glass_dark", "glass_quiet", "night_function",
                "chroma_control", "midautumn_card", "national_card", "dusk_gold", "cream_sun", "glacier_realm",
                "champagne", "mocha_leather", "peach_coral", "graphite_biz", "matcha_breeze", "sakura_bloom",
                "nebula_space"}));
        addDashboardPreviewButton(cardSection, PickerKinds.PanelMode.CARDS);
        LinearLayout carSection = addSection(layout, "car", "\u8f66\u6a21");
        registerSectionView(addFreeStyleButton(carSection,
                "\u4f7f\u7528\u666e\u901a\u9a7e\u9a76\u6a21\u5f0f\u63a7\u4ef6", "car"));
        // One column count is used for the car grid and every daily-colour grid so their cells
        // line up.
        int carColumns = columnsFor(12);
        carSection.addView(lazyGridWithColumns(new String[]{"lynk08", "laferrari", "aventador", "bugatti",
                "bugatti_show", "bugatti_muse", "bugatti_rouge", "mclaren_p1", "porsche_918", "aston_valkyrie",
                "koenigsegg_jesko", "pagani_huayra", "national_lynk08", "national_galaxy_e5", "national_galaxy_l6",
                "national_lynk_z20", "national_galaxy_l7", "national_galaxy_e8", "national_lynk_z10",
                "national_lynk07", "national_lynk06"}, carColumns));
        addDailyColors(carSection, carColumns);
        addDashboardPreviewButton(carSection, PickerKinds.PanelMode.DRIVE);
        LinearLayout adjustSection = addSection(layout, "adjust", "\u8c03\u8282\u6761");
        registerSectionView(addFreeStyleButton(adjustSection,
                "\u4f7f\u7528\u514d\u8d39\u666e\u901a\u8c03\u8282\u6761", "adjust"));
        registerSectionView(ViewFactory.createBodyText(activity,
                "\u53ea\u66f4\u6362\u8c03\u8282\u63a7\u4ef6\u7684\u5916\u89c2\uff0c\u4e0d\u6539\u53d8\u97f3\u91cf\u3001\u6e29\u5ea6\u7b49\u5b9e\u9645\u529f\u80fd\u3002\u666e\u901a\u5f00\u5173\u6c38\u4e45\u514d\u8d39\uff0c\u4f1a\u8ddf\u7740\u8c03\u8282\u6761\u4e3b\u9898\u4e00\u8d77\u6362\uff1b\u6062\u590d\u666e\u901a\u8c03\u8282\u6761\u65f6\u5f00\u5173\u4e5f\u4e00\u8d77\u56de\u5230\u666e\u901a\u6837\u5f0f\u3002"));
        List<View> registered = sectionViews;
        // The adjust note was added to sectionViews first; this takes that last registered view
        // and places it in the section, so it is hidden on the mine tab too.
        adjustSection.addView(registered.get(registered.size() - 1));
        addWithTopMargin(adjustSection, lazyGridWithColumns(DeviceRepository.SKINS, columnsFor(4)), 10);
        addDashboardPreviewButton(adjustSection, PickerKinds.PanelMode.ADJUST);
        mineContainer = ViewFactory.createColumn(activity);
        TextView emptyHint = emptyMineHint = ViewFactory.createBodyText(activity,
                "\u8fd8\u6ca1\u6709\u5df2\u8d2d\u4e70\u7684\u4e3b\u9898\u3002\u5728\u5361\u7247\u3001\u8f66\u6a21\u6216\u8c03\u8282\u6761\u91cc\u9009\u597d\u540e\uff0c\u4f1a\u51fa\u73b0\u5728\u8fd9\u91cc\u3002");
        mineContainer.addView(emptyHint);
        addWithTopMargin(layout, mineContainer, 8);
        sections.put("mine", mineContainer);
        // MyThemesSection gets callbacks into this page: the list of card devices, a refresh after
        // it applies a theme, and the activation and phone-entry dialogs.
        new MyThemesSection(activity, this.catalog, () -> selectedCardDevices(), () -> onMyThemeApplied(),
                productId -> showActivationDialog(productId), productId -> showPhoneEntry(productId))
                .attachTo(mineContainer);
        addWithTopMargin(layout, ViewFactory.createDialogTitle(activity, "\u5e94\u7528\u5230\u54ea\u4e9b\u8bbe\u5907"), 20);
        layout.addView(ViewFactory.createBodyText(activity,
                "\u70b9\u5361\u7247\u9009\u62e9\u8bbe\u5907\u3002\u6309\u952e\u8bbe\u5907\u652f\u6301\u8c03\u8282\uff08\u542b\u5f00\u5173\uff09\u76ae\u80a4\uff1b\u83dc\u5355\u5361\u7247\u548c\u8f66\u6a21\u4ecd\u7528\u4e8e\u652f\u6301\u83dc\u5355\u7684\u65cb\u94ae\u3002\u6bcf\u53f0\u8bbe\u5907\u5206\u522b\u4fdd\u5b58\u3002"));
        LinearLayout deviceGrid = ViewFactory.createColumn(activity);
        PeripheralProtocolStore probe = new PeripheralProtocolStore(activity);
        LinearLayout deviceRow = null;
        boolean anySelected = false;
        int count = 0;
        for (DeviceRepository.DeviceInfo device : this.catalog.loadProfiles()) {
            boolean supportsMenu;
            // Only knob devices can support the menu, and only when their resolved button actions
            // are multi-press; all other devices take adjust styles only.
            if ("knob".equals(device.kind)) {
                String knobId = device.mac;
                supportsMenu = ButtonActions.isMultiPress(
                        ButtonActions.resolveActions(this.catalog, knobId, probe.getPreset(knobId)));
            } else {
                supportsMenu = false;
            }
            boolean current = device.mac.equals(deviceId);
            // Only the device the page opened for starts selected, and only if it can take the
            // starting mode.
            boolean selected = current && (supportsMenu || "adjust".equals(mode));
            anySelected |= selected;
            // Two device tiles per row.
            if (count % 2 == 0) {
                deviceRow = ViewFactory.createRow(activity);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (count > 0) {
                    rowParams.topMargin = dp(10);
                }
                deviceGrid.addView(deviceRow, rowParams);
            }
            String id = device.mac;
            DeviceTile tile = createTile(deviceRow, id, this.catalog.getDisplayName(id), current, supportsMenu,
                    selected);
            tiles.put(device.mac, tile);
            count++;
        }
        // With exactly one device and none selected, it is selected automatically when it supports
        // the mode.
        if (!anySelected && tiles.size() == 1) {
            DeviceTile onlyTile = tiles.values().iterator().next();
            if (supportsMode(onlyTile, mode)) {
                onlyTile.selected = true;
            }
        }
        refreshTiles();
        addWithTopMargin(layout, deviceGrid, 10);
        if (tiles.isEmpty()) {
            layout.addView(ViewFactory.createBodyText(activity,
                    "\u8fd8\u6ca1\u6709\u8bbe\u5907\u3002\u53ef\u5148\u9884\u89c8\u548c\u9886\u53d6\uff0c\u6dfb\u52a0\u8bbe\u5907\u540e\u518d\u5e94\u7528\u3002"));
        }
        addWithTopMargin(layout, selectionText = ViewFactory.createBodyText(activity, ""), 16);
        View demoButton = ViewFactory.createButton(activity,
                "\u5f53\u524d\u65cb\u94ae \u00b7 3D \u5361\u7247\u8f6c\u5411\u4e0e\u6f14\u793a  \u203a", false);
        demoButton.setOnClickListener(v -> onKnobDemoClicked(v));
        // The demo button is added only when the opening device is a knob.
        if (this.catalog.findProfile(deviceId) != null && "knob".equals(this.catalog.findProfile(deviceId).kind)) {
            addWithTopMargin(layout, demoButton, 10);
        }
        rootContainer.removeAllViews();
        rootContainer.addView(layout);
        // syncCurrentOption needs the tiles, refreshEntitlement needs entitlementText,
        // loadPrices(null) fetches silently, setMode builds the first tab's grid, and the posted
        // task starts the one-second refresh.
        syncCurrentOption();
        refreshEntitlement(true);
        loadPrices(null);
        setMode(mode);
        mainHandler.post(refreshTask);
    }

    /**
     * Opens purchase when the adjust style is not entitled, otherwise applies it to every selected
     * device.
     */
    private void applyCurrentAdjust() {
        if (!licenseManager.hasAdjustOption(currentKey)) {
            openPurchase();
            return;
        }
        List<String> devices = selectedOrToast("adjust");
        if (devices.isEmpty()) {
            return;
        }
        applyAdjustSkin(devices, currentKey);
    }

    private void onMyThemeApplied() {
        refreshService();
        refreshUi();
    }

    /**
     * Shows an interactive preview of currentKey built from deviceId's adjust config; the confirm
     * button applies when unlocked and opens purchase when not.
     */
    private void showAdjustPreview() {
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(ThemeDetailView.createPreview(activity, displayNameFor(currentKey), currentKey,
                catalog.getAdjustConfig(activity.getApplicationContext(), deviceId, currentKey)));
        boolean unlocked = licenseManager.hasAdjustOption(currentKey);
        String name = displayNameFor(currentKey);
        String positive = unlocked ? "\u5e94\u7528\u5230\u5df2\u9009\u8bbe\u5907" : "\u8d2d\u4e70" + name;
        ViewFactory.showDialog(activity, name, "\u62d6\u52a8\u5706\u70b9\u6216\u70b9\u9009\u5373\u53ef\u9884\u89c8",
                scroll, positive, "\u8fd4\u56de", () -> onAdjustPreviewConfirmed(unlocked));
    }

    /**
     * Applies a card style to every selected menu-capable knob. Each device clears its theme
     * product and package, sets the style and enables 3D cards; the writes are chained with && so
     * a failure skips the rest for that device and it is not counted in the toast.
     */
    private void applyCard(String key) {
        if (!licenseManager.hasCardEntitlementFor(key)) {
            openPurchase();
            return;
        }
        List<String> devices = selectedOrToast("card");
        if (devices.isEmpty()) {
            return;
        }
        String style = DeviceRepository.normalizeClassicSkin(key);
        int applied = 0;
        for (String id : devices) {
            if (catalog.setOverlayThemeProduct(id, "") && catalog.setOverlayThemePackage(id, "")
                    && catalog.setOverlayCardStyle(id, style) && catalog.setOverlayCards3d(id, true)) {
                applied++;
            }
        }
        refreshService();
        toast("\u5df2\u4e3a " + applied + " \u53f0\u65cb\u94ae\u5e94\u7528\u201c" + DeviceRepository.getCardLabel(style)
                + "\u201d\uff1b\u5176\u4f59\u65cb\u94ae\u672a\u4fee\u6539");
    }

    private void onKnobDemoClicked(View v) {
        CardDirectionDialog.showDirectionSettings(activity, catalog, deviceId);
    }

    /**
     * Purchase dialog for an adjust product. "theme.adjust" is sold as a single item, other adjust
     * products by price tier; without a URL the dialog explains that none is configured and omits
     * the QR and copy button.
     */
    private void showAdjustPurchase(String productId, String name, JSONObject item) {
        String url = item.optString("purchaseUrl", "");
        String price = item.optString("priceLabel", "");
        LinearLayout body = ViewFactory.createColumn(activity);
        body.addView(ViewFactory.createDialogTitle(activity, name + " \u00b7 " + price + " \u957f\u671f"));
        body.addView(ViewFactory.createSecondaryText(activity, licenseManager.describeStatus(productId)));
        boolean hasUrl = url != null && url.length() > 0;
        body.addView(ViewFactory.createBodyText(activity,
                hasUrl
                ? "theme.adjust".equals(productId)
                ? "\u8bf7\u8d2d\u4e70\u672c\u6b3e\u5355\u54c1\u5361\uff0c\u4e70\u5230\u5361\u5bc6\u540e\u56de\u5230\u5f53\u524d\u6b3e\u5f0f\u6fc0\u6d3b\u3002\u6b64\u5355\u54c1\u5361\u4e0d\u7528\u4e8e\u5176\u4ed6\u8c03\u8282\u6761\u4e3b\u9898\u3002"
                : "\u8bf7\u9009\u62e9 " + price
                + " \u8c03\u8282\u6761\u4efb\u9009\u5361\uff0c\u53ef\u6fc0\u6d3b\u540c\u7c7b\u522b\u3001\u540c\u4ef7\u683c\u6863\u7684\u4e00\u6b3e\u3002\u4e70\u5230\u5361\u5bc6\u540e\u56de\u5230\u5f53\u524d\u6b3e\u5f0f\u6fc0\u6d3b\uff0c\u9996\u6b21\u6210\u529f\u540e\u957f\u671f\u7ed1\u5b9a\u672c\u8f66\u4e0e\u8fd9\u4e00\u6b3e\u3002\u5df2\u6709\u672c\u6b3e\u65e7\u5361\u4e5f\u53ef\u7ee7\u7eed\u4f7f\u7528\u3002"
                : "\u5f53\u524d\u4ef7\u683c\u6863\u5c1a\u672a\u914d\u7f6e\u8d2d\u4e70\u94fe\u63a5\u3002\u8054\u7f51\u5237\u65b0\u540e\u53ef\u5728\u6b64\u67e5\u770b\u4e8c\u7ef4\u7801\uff1b\u5df2\u6709\u672c\u6b3e\u65e7\u5361\u4ecd\u53ef\u6fc0\u6d3b\u3002"));
        if (hasUrl) {
            QrCodeView qr = new QrCodeView(ViewFactory.themedContext(activity));
            qr.setContent(url);
            qr.setContentDescription(name + "\u8d2d\u4e70\u4e8c\u7ef4\u7801");
            LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(280), dp(280));
            qrParams.gravity = Gravity.CENTER_HORIZONTAL;
            body.addView(qr, qrParams);
            body.addView(ViewFactory.createBodyText(activity, url));
        }
        LinearLayout actions = ViewFactory.createRow(activity);
        if (hasUrl) {
            addShortButton(actions, "\u590d\u5236\u8d2d\u4e70\u94fe\u63a5", false, () -> copyLink(name, url));
        }
        addShortButton(actions, "\u6fc0\u6d3b\u5f53\u524d\u6b3e\u5f0f", true, () -> activateAdjust(productId));
        addWithTopMargin(body, actions, 12);
        LinearLayout moreActions = ViewFactory.createRow(activity);
        addShortButton(moreActions, "\u624b\u673a\u626b\u7801\u8f93\u7801", false, () -> phoneEntryForAdjust(productId));
        addWithTopMargin(body, moreActions, 10);
        // Stored in shopDialog so a later price load, pause or destroy can close it.
        shopDialog = ViewFactory.showDialog(activity, name,
                "\u8d2d\u4e70\u94fe\u63a5\u7531\u7ba1\u7406\u540e\u53f0\u914d\u7f6e", body, null, "\u8fd4\u56de", null);
    }

    /**
     * Same pattern as applyCard for car keys: clear the theme product, set the drive skin and
     * enable the drive-model overlay, counting only devices where all three writes succeed.
     */
    private void applyCar(String key) {
        if (!licenseManager.hasCarEntitlementFor(key)) {
            openPurchase();
            return;
        }
        List<String> devices = selectedOrToast("car");
        if (devices.isEmpty()) {
            return;
        }
        int applied = 0;
        for (String id : devices) {
            if (catalog.setOverlayThemeProduct(id, "") && catalog.setOverlayDriveSkin(id, key)
                    && catalog.setOverlayDriveModel(id, true)) {
                applied++;
            }
        }
        refreshService();
        toast("\u5df2\u4e3a " + applied + " \u53f0\u65cb\u94ae\u5e94\u7528\u201c" + DeviceRepository.getCarSkinLabel(key)
                + "\u201d\uff1b\u5176\u4f59\u65cb\u94ae\u672a\u4fee\u6539");
    }

    /**
     * Always returns true, so the dialog callback gets success in both branches.
     */
    private boolean onAdjustPreviewConfirmed(boolean unlocked) {
        if (unlocked) {
            applyCurrentAdjust();
        } else {
            openPurchase();
        }
        return true;
    }

    /**
     * Owned car keys open at once. Otherwise prices are reloaded first, which closes open dialogs,
     * and the preview opens only after a successful load; taps while loading are ignored.
     */
    private void openCarPreview(String key) {
        if (loading) {
            return;
        }
        String car = DeviceRepository.normalizeBrandCode(key);
        if (hasRights(car)) {
            showCarPreview(car);
        } else {
            toast("\u6b63\u5728\u786e\u8ba4\u6700\u65b0\u4ef7\u683c\u548c\u8d2d\u4e70\u5165\u53e3");
            loadPrices(() -> showCarPreviewAfterPrices(car));
        }
    }

    private void applyCurrent() {
        applyOption(currentKey);
    }

    private void copyLink(String name, String url) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(name + "\u8d2d\u4e70\u94fe\u63a5", url));
        }
        toast("\u5df2\u590d\u5236" + name + "\u8d2d\u4e70\u94fe\u63a5");
    }

    /**
     * Closes other dialogs and shows a car preview. Unlocked keys get an apply or
     * download-and-apply button. Locked keys with a catalog item get the purchase block and no
     * confirm button, and locked keys without one get a go-buy button.
     */
    private void showCarPreview(String key) {
        dismissPreview();
        dismissShop();
        String name = displayName(key);
        boolean unlocked = hasRights(key);
        LinearLayout body = ViewFactory.createColumn(activity);
        body.addView(createPreviewImage(key), new LinearLayout.LayoutParams(-1, dp(previewHeight())));
        String price = priceLabel(key);
        String positive = unlocked
                ? ResourceLoader.getInstance(activity).isPackInstalled(EntitlementManager.themeIdFor(key))
                ? "\u5e94\u7528\u5230\u5df2\u9009\u65cb\u94ae" : "\u4e0b\u8f7d\u5e76\u5e94\u7528"
                : null;
        if (unlocked) {
            body.addView(ViewFactory.createDialogTitle(activity, price.isEmpty() ? name : name + " \u00b7 " + price));
            body.addView(ViewFactory.createBodyText(activity,
                    "\u5df2\u89e3\u9501\u3002\u786e\u8ba4\u540e\u5e94\u7528\u5230\u5df2\u52fe\u9009\u7684\u65cb\u94ae\u3002"));
        } else if (!addCarPurchase(body, key, name)) {
            body.addView(ViewFactory.createDialogTitle(activity, price.isEmpty() ? name : name + " \u00b7 " + price));
            body.addView(ViewFactory.createBodyText(activity,
                    "\u5c1a\u672a\u89e3\u9501\u3002\u5148\u770b\u8fd9\u5f20\u9884\u89c8\uff0c\u518d\u6253\u5f00\u8d2d\u4e70\u9875\u3002"));
            positive = "\u53bb\u8d2d\u4e70";
        }
        previewDialog = ViewFactory.showDialog(activity, name,
                unlocked ? "\u8f66\u6a21\u9884\u89c8" : "\u8f66\u6a21\u9884\u89c8\u4e0e\u8d2d\u4e70", body, positive,
                "\u8fd4\u56de", () -> onCarPreviewConfirmed(unlocked, key));
    }

    /**
     * Decides how to apply a key. An active product whose pack is missing is downloaded first and
     * applied afterwards; adjust styles open the preview dialog; card and car keys are applied to
     * the selected devices at once.
     */
    private void applyOption(String key) {
        String productId = EntitlementManager.themeIdFor(key);
        if (licenseManager.isProductActive(productId) && !ResourceLoader.getInstance(activity).isPackInstalled(productId)) {
            ResourceLoader.getInstance(activity).requestPack(activity, productId, () -> applyAfterDownload(key));
            return;
        }
        if (DeviceRepository.isProStyle(key)) {
            showAdjustPreview();
            return;
        }
        if (DeviceRepository.isKnownDeviceId(key)) {
            applyCard(key);
        } else {
            applyCar(key);
        }
        refreshUi();
    }

    private void activateAdjust(String productId) {
        showActivationDialog(productId);
    }

    private void phoneEntryForCurrent() {
        showPhoneEntry(EntitlementManager.themeIdFor(currentKey));
    }

    /**
     * Factory and the only way to build the page. A null deviceId means the catalog's current
     * device; the id is normalized, and a known profile that is not a knob starts on the adjust
     * tab because cards and car need a menu-capable knob.
     */
    static CarProfile create(MainActivity activity, DeviceRepository catalog, KnobService service,
            LinearLayout container, String deviceId) {
        CarProfile page = new CarProfile(activity, catalog, service);
        page.rootContainer = container;
        if (catalog.findProfile(page.deviceId = DeviceRepository.normalizeKey(
                deviceId == null ? catalog.getCurrentMac() : deviceId)) != null
                && !"knob".equals(catalog.findProfile(page.deviceId).kind)) {
            page.mode = "adjust";
        }
        // active must be set before build, because build posts refreshTask, which stops at once
        // while active is false.
        page.active = true;
        page.build();
        return page;
    }

    private void phoneEntryForAdjust(String productId) {
        showPhoneEntry(productId);
    }

    /**
     * With a valid license and a credential pair it shows a QR flow: generate a phone code, show
     * the QR, then claim it. Otherwise it explains which authorization step is missing and offers
     * to open the activation page.
     */
    private void showPhoneEntry(String productId) {
        LicenseManager auth = LicenseManager.getInstance(activity);
        boolean authorized = LicenseManager.isLicensed(activity);
        if (authorized && auth.getCredentialPair() != null) {
            LinearLayout body = ViewFactory.createColumn(activity);
            body.addView(ViewFactory.createBodyText(activity, activationHint(productId)));
            QrCodeView qr = new QrCodeView(ViewFactory.themedContext(activity));
            qr.setContentDescription("\u624b\u673a\u8f93\u5165\u4e3b\u9898\u5361\u5bc6\u4e8c\u7ef4\u7801");
            qr.setVisibility(View.GONE);
            LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(320), dp(320));
            qrParams.gravity = Gravity.CENTER_HORIZONTAL;
            body.addView(qr, qrParams);
            TextView status = ViewFactory.createBodyText(activity, "\u6b63\u5728\u751f\u6210\u4e8c\u7ef4\u7801\u2026");
            status.setGravity(Gravity.CENTER_HORIZONTAL);
            body.addView(status);
            TextView retry = ViewFactory.createButton(activity, "\u91cd\u65b0\u751f\u6210\u4e8c\u7ef4\u7801", false);
            retry.setVisibility(View.GONE);
            LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(-1, dp(68));
            retryParams.topMargin = dp(10);
            body.addView(retry, retryParams);
            TextView confirm = ViewFactory.createButton(activity,
                    "\u6211\u5df2\u5728\u624b\u673a\u5b8c\u6210\uff0c\u7acb\u5373\u9886\u53d6", true);
            confirm.setEnabled(false);
            confirm.setAlpha(0.45F);
            LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(-1, dp(72));
            confirmParams.topMargin = dp(12);
            body.addView(confirm, confirmParams);
            String[] code = {""};
            // The dialog is shown before the listeners are set and generation starts, so the
            // waiting state is visible while the first request runs.
            ViewFactory.showDialog(activity, "\u624b\u673a\u626b\u7801\u8f93\u7801",
                    "\u4e8c\u7ef4\u7801\u53ea\u7528\u4e8e\u4e3b\u9898\u6743\u76ca\u5361\u5bc6\uff0c\u4e0d\u4f1a\u81ea\u52a8\u8d2d\u4e70",
                    body, null, "\u5173\u95ed", null);
            confirm.setOnClickListener(v -> claimPhoneCode(code, confirm, productId, v));
            Runnable generate = () -> startQrGeneration(code, qr, confirm, retry, status, productId);
            retry.setOnClickListener(v -> runRetry(generate, v));
            generate.run();
            return;
        }
        LinearLayout body = ViewFactory.createColumn(activity);
        body.addView(ViewFactory.createSecondaryText(activity,
                !authorized
                ? OwnerCheck.isNonPublicBuild(activity) && !OwnerCheck.isAccessAllowed(activity)
                ? "\u8bf7\u5148\u5b8c\u6210\u8fd9\u53f0\u5b89\u88c5\u7684 Owner \u5185\u6d4b\u8d44\u683c\u6838\u5bf9\uff0c\u518d\u751f\u6210\u4e3b\u9898\u5361\u5bc6\u7684\u624b\u673a\u8f93\u7801\u4e8c\u7ef4\u7801\u3002"
                : "\u8bf7\u5148\u6062\u590d\u672c\u8f66\u6709\u6548\u7684\u5409+\u672c\u4f53\u6388\u6743\uff0c\u518d\u751f\u6210\u4e3b\u9898\u5361\u5bc6\u7684\u624b\u673a\u8f93\u7801\u4e8c\u7ef4\u7801\u3002"
                : "\u5f53\u524d\u5409+\u672c\u4f53\u6388\u6743\u7f3a\u5c11\u4e3b\u9898\u626b\u7801\u6240\u9700\u7684\u6388\u6743\u51ed\u636e\u3002\u524d\u5f80\u672c\u4f53\u6388\u6743\u9875\uff0c\u70b9\u201c\u8f93\u5165\u957f\u671f\u7801 / \u4f7f\u7528\u5176\u4ed6\u5361\u5bc6\u201d\uff0c\u53ef\u626b\u7801\u5728\u624b\u673a\u8f93\u5165\u539f\u672c\u4f53\u5361\u5bc6\uff1b\u6062\u590d\u540e\u56de\u5230\u8fd9\u91cc\u751f\u6210\u4e3b\u9898\u5361\u5bc6\u4e8c\u7ef4\u7801\u3002\u5df2\u6709\u4e3b\u9898\u914d\u7f6e\u4e0d\u4f1a\u5220\u9664\u3002"));
        View authButton = ViewFactory.createButton(activity, "\u524d\u5f80\u5409+\u672c\u4f53\u6388\u6743", true);
        LinearLayout.LayoutParams authParams = new LinearLayout.LayoutParams(-1, dp(72));
        authParams.topMargin = dp(16);
        body.addView(authButton, authParams);
        AlertDialog dialog = ViewFactory.showDialog(activity, "\u5148\u6062\u590d\u672c\u4f53\u6388\u6743",
                "\u624b\u673a\u8f93\u7801\u9700\u8981\u4e0e\u672c\u8f66\u6388\u6743\u7ed1\u5b9a\u7684\u4e34\u65f6\u4f1a\u8bdd",
                body, null, "\u5173\u95ed", null);
        authButton.setOnClickListener(v -> openActivationPage(dialog, v));
    }

    /**
     * Builds one preview tile: an image with a lock badge in the top corner, a three-line title
     * and an apply button that starts hidden until refreshUi decides. Clicking the tile selects
     * its key.
     */
    private PreviewTile createTileView(String key, int imageHeight) {
        LinearLayout container = ViewFactory.createColumn(activity);
        container.setBackgroundResource(R.drawable.bg_theme_preview_tile);
        container.setPadding(dp(10), dp(10), dp(10), dp(12));
        container.setClickable(true);
        container.setFocusable(true);
        FrameLayout frame = new FrameLayout(ViewFactory.themedContext(activity));
        ImageView image = new ThemePreviewView(ViewFactory.themedContext(activity));
        ThemePreviewView.setResource(image, previewImageRes(key));
        image.setAdjustViewBounds(true);
        ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
        image.setScaleType(scaleType);
        image.setContentDescription(displayName(key) + " \u9884\u89c8");
        frame.addView(image, new FrameLayout.LayoutParams(-1, dp(imageHeight)));
        ImageView lockBadge = new ImageView(ViewFactory.themedContext(activity));
        ResourceLoader.showImage(lockBadge, R.drawable.ic_theme_lock_badge);
        lockBadge.setScaleType(scaleType);
        // The badge is skipped by accessibility because refreshUi already adds the locked state to
        // the container's description.
        lockBadge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(dp(40), dp(40),
                Gravity.TOP | Gravity.END);
        badgeParams.topMargin = dp(8);
        badgeParams.setMarginEnd(dp(8));
        frame.addView(lockBadge, badgeParams);
        container.addView(frame);
        TextView title = ViewFactory.createSecondaryText(activity, displayName(key));
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(10), 0, 0);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
        title.setMinLines(3);
        container.addView(title);
        TextView applyButton = ViewFactory.createButton(activity, "\u5e94\u7528", true);
        applyButton.setTypeface(null, Typeface.BOLD);
        applyButton.setVisibility(View.GONE);
        applyButton.setOnClickListener(v -> onApplyClicked(v));
        LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(-1, dp(64));
        applyParams.topMargin = dp(10);
        container.addView(applyButton, applyParams);
        container.setOnClickListener(v -> onPreviewTileClicked(image, key, v));
        return new PreviewTile(key, container, image, lockBadge, title, applyButton);
    }

    private void showCarPreviewAfterPrices(String key) {
        showCarPreview(key);
    }

    /**
     * Captures currentKey at tap time, so the purchase dialog opened after the price reload is for
     * that key even if the selection changes meanwhile.
     */
    private void openPurchase() {
        if (loading) {
            return;
        }
        String key = this.currentKey;
        toast("\u6b63\u5728\u786e\u8ba4\u6700\u65b0\u4ef7\u683c\u548c\u8d2d\u4e70\u5165\u53e3");
        loadPrices(() -> buyOption(key));
    }

    /**
     * Dialog preview height in dp, screen width times 9/28 clamped to 200..420; for example 800 dp
     * gives 257 and 1280 dp gives 411.
     */
    private int previewHeight() {
        return Math.max(200,
                Math.min(420, Math.max(1, activity.getResources().getConfiguration().screenWidthDp) * 9 / 28));
    }

    /**
     * Returns false and keeps the dialog's result negative when no device is selected; locked keys
     * go to purchase instead.
     */
    private boolean onCarPreviewConfirmed(boolean unlocked, String key) {
        if (!unlocked) {
            openPurchase();
            return true;
        }
        if (selectedKeys().isEmpty()) {
            toast("\u8bf7\u5148\u660e\u786e\u9009\u4e2d\u81f3\u5c11\u4e00\u53f0\u65cb\u94ae");
            return false;
        }
        applyOption(key);
        return true;
    }

    /**
     * Purchase dialog for a key. No catalog item gives a toast, adjust products go to
     * showAdjustPurchase, and card and car products get a body with price, status, text, a QR when
     * a URL exists, and buttons for copying, activating, phone entry and trial.
     */
    private void buyItem(String key) {
        String productId = EntitlementManager.themeIdFor(key);
        String name = displayName(key);
        boolean card = DeviceRepository.isKnownDeviceId(key);
        JSONObject item = priceObjects.get(productId);
        if (item == null) {
            toast("\u8be5\u6b3e\u5f53\u524d\u672a\u4e0a\u67b6\u6216\u672a\u516c\u5f00\uff0c\u6682\u4e0d\u80fd\u8d2d\u4e70\uff1b\u5df2\u6709\u6743\u76ca\u53ef\u7ee7\u7eed\u6062\u590d");
            return;
        }
        if (EntitlementManager.isAdjustTheme(productId)) {
            showAdjustPurchase(productId, name, item);
            return;
        }
        String url = item.optString("purchaseUrl", "");
        LinearLayout body = ViewFactory.createColumn(activity);
        // Car products get a preview image at the top; card products do not.
        if (!card) {
            body.addView(createPreviewImage(key), new LinearLayout.LayoutParams(-1, dp(previewHeight())));
        }
        body.addView(ViewFactory.createDialogTitle(activity,
                name + " \u00b7 " + item.optString("priceLabel", "\u4ef7\u683c\u4ee5\u5c0f\u94fa\u4e3a\u51c6")
                + " \u957f\u671f"));
        body.addView(ViewFactory.createSecondaryText(activity, licenseManager.describeStatus(productId)));
        boolean hasUrl = url != null && url.length() > 0;
        String text;
        if (hasUrl) {
            text = "\u8d2d\u4e70\u5bf9\u5e94\u4ef7\u683c\u6863\u7684"
                    + (card ? "\u4e3b\u9898\u4efb\u9009\u5361" : "\u8f66\u6a21\u4efb\u9009\u5361")
                    + "\u540e\uff0c\u53ef\u9009\u62e9\u540c\u7c7b\u522b\u3001\u540c\u4ef7\u683c\u6863\u7684\u4e00\u6b3e\u6fc0\u6d3b\u3002\u672c\u6b21\u9009\u62e9\uff1a\u201c"
                    + name
                    + "\u201d\u3002\u9996\u6b21\u6210\u529f\u540e\u7ed1\u5b9a\u8fd9\u6b3e\u4e0e\u672c\u8f66\uff0c\u4e0d\u80fd\u6362\u6b3e\u6216\u8f6c\u8f66\uff1b\u540c\u8f66\u91cd\u88c5\u53ef\u6062\u590d\u3002\u5df2\u6709\u6743\u76ca\u65e0\u9700\u91cd\u590d\u8d2d\u4e70\u3002";
        } else {
            text = "\u5f53\u524d\u4ef7\u683c\u6863\u5c1a\u672a\u914d\u7f6e\u8d2d\u4e70\u94fe\u63a5\u3002\u53ef\u5148\u7528\u540c\u4ef7\u4efb\u9009\u5361\u6216\u672c\u6b3e\u65e7\u5361\u6fc0\u6d3b\u201c"
                    + name
                    + "\u201d\uff1b\u8054\u7f51\u5237\u65b0\u540e\u53ef\u5728\u6b64\u67e5\u770b\u4e8c\u7ef4\u7801\u3002";
        }
        body.addView(ViewFactory.createBodyText(activity, text));
        if (hasUrl) {
            QrCodeView qr = new QrCodeView(ViewFactory.themedContext(activity));
            qr.setContent(url);
            qr.setContentDescription(name + "\u8d2d\u4e70\u4e8c\u7ef4\u7801");
            LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(280), dp(280));
            qrParams.gravity = Gravity.CENTER_HORIZONTAL;
            body.addView(qr, qrParams);
            body.addView(ViewFactory.createBodyText(activity, url));
        }
        LinearLayout actions = ViewFactory.createRow(activity);
        if (hasUrl) {
            addShortButton(actions, "\u590d\u5236\u8d2d\u4e70\u94fe\u63a5", false, () -> copyPurchaseLink(name, url, card));
        }
        addShortButton(actions, "\u6fc0\u6d3b\u6b64\u5355\u54c1", true, () -> openActivationDialog(productId));
        addWithTopMargin(body, actions, 12);
        LinearLayout moreActions = ViewFactory.createRow(activity);
        addShortButton(moreActions, "\u624b\u673a\u626b\u7801\u8f93\u7801", false, () -> phoneEntryForItem(productId));
        addShortButton(moreActions, "\u9009\u62e9\u9996\u6b21\u8bd5\u7528", false, () -> startTrial());
        addWithTopMargin(body, moreActions, 10);
        shopDialog = ViewFactory.showDialog(activity, "\u4e3b\u9898\u4e0e\u8f66\u6a21",
                "\u6bcf\u4e2a\u5355\u54c1\u5206\u522b\u6fc0\u6d3b \u00b7 \u6743\u76ca\u6309\u8f66\u8f86\u62e5\u6709",
                body, null, "\u8fd4\u56de\u9884\u89c8 / \u5e94\u7528", null);
    }

    private ThemePreviewView createPreviewImage(String key) {
        ThemePreviewView image = new ThemePreviewView(ViewFactory.themedContext(activity));
        ThemePreviewView.setResource(image, previewImageRes(key));
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(displayName(key) + " \u9884\u89c8");
        return image;
    }

    private void openActivationPage(AlertDialog dialog, View v) {
        if (dialog != null) {
            dialog.dismiss();
        }
        ActivationActivity.launch(activity);
    }

    private void activateCurrent() {
        showActivationDialog(EntitlementManager.themeIdFor(currentKey));
    }

    /**
     * Adjust styles are tested first, then card keys; anything else counts as a car key.
     */
    private String categoryOf(String key) {
        return DeviceRepository.isProStyle(key) ? "adjust" : DeviceRepository.isKnownDeviceId(key) ? "card" : "car";
    }

    /**
     * Re-enables confirm, which claimPhoneCode disabled, so a further claim can be attempted.
     */
    private void onPhoneCodeClaimed(TextView confirm, String message) {
        confirm.setEnabled(true);
        showResult(message, "\u624b\u673a\u8f93\u5165\u7684\u4e3b\u9898\u6743\u76ca\u5df2\u9886\u53d6");
    }

    /**
     * Activation dialog for a product id that must not be null; an empty id skips the hint and
     * shows only the input and paste button.
     */
    private void showActivationDialog(String productId) {
        LinearLayout body = ViewFactory.createColumn(activity);
        if (!productId.isEmpty()) {
            body.addView(ViewFactory.createBodyText(activity,
                    "theme3d_base".equals(productId) ? "\u8bf7\u4f7f\u7528 3D \u57fa\u7840\u5305\u5361\u5bc6"
                    : activationHint(productId)));
        }
        EditText input = ViewFactory.createTextField(activity,
                "\u7c98\u8d34\u540c\u7c7b\u522b\u4efb\u9009\u5361\u6216\u672c\u6b3e\u65e7\u5361\u5bc6");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        body.addView(input);
        View paste = ViewFactory.createButton(activity, "\u7c98\u8d34\u5361\u5bc6", false);
        paste.setOnClickListener(v -> pasteCode(input, v));
        LinearLayout.LayoutParams pasteParams = new LinearLayout.LayoutParams(-1, dp(68));
        pasteParams.topMargin = dp(10);
        body.addView(paste, pasteParams);
        // The validator uses the same 8-character minimum as redeemTypedCode.
        InputValidator.addLengthCheck(body, input, 8, Integer.MAX_VALUE, "\u8bf7\u7c98\u8d34\u5b8c\u6574\u5361\u5bc6");
        ViewFactory.showDialog(activity, "\u6fc0\u6d3b\u4e3b\u9898\u6743\u76ca",
                "\u5361\u5bc6\u5546\u54c1\u4e0e\u5f53\u524d\u8f66\u8f86\u7ed1\u5b9a", body, "\u6fc0\u6d3b",
                "\u53d6\u6d88", () -> redeemTypedCode(input, productId));
    }

    /**
     * Ids of selected tiles that support the current mode, in tile order.
     */
    private List<String> selectedKeys() {
        List<String> selected = new ArrayList<>();
        for (DeviceTile tile : tiles.values()) {
            if (tile.selected && supportsMode(tile, mode)) {
                selected.add(tile.id);
            }
        }
        return selected;
    }

    /**
     * Ignores taps until a code has arrived, then disables confirm so one code is not claimed
     * twice while the request runs.
     */
    private void claimPhoneCode(String[] code, TextView confirm, String productId, View v) {
        if (code[0].isEmpty()) {
            return;
        }
        confirm.setEnabled(false);
        licenseManager.claimPhoneWithCode(code[0], productId, message -> onPhoneCodeClaimed(confirm, message));
    }

    /**
     * Sets text, enabled state and style together; disabled buttons are dimmed to 0.72 and primary
     * ones use the theme's accent background and text colour.
     */
    private void styleButtonState(TextView button, String text, boolean primary, boolean enabled) {
        button.setText(text);
        button.setEnabled(enabled);
        button.setClickable(enabled);
        button.setAlpha(enabled ? 1.0F : 0.72F);
        int textColor;
        if (primary) {
            button.setBackgroundResource(ThemeColors.getButtonBackground(activity));
            textColor = ThemeColors.getOnAccentColor(activity);
        } else {
            button.setBackgroundResource(R.drawable.bg_btn_ghost);
            textColor = activity.getResources().getColor(R.color.text);
        }
        button.setTextColor(textColor);
    }

    /**
     * Builds the activation hint from the product id form: the single adjust product, other adjust
     * products, or "theme.card." and "theme.car." products. The part after the last dot is used as
     * the key, so "theme.card.classic" names "classic". A missing price label is replaced by the
     * phrase about the current price.
     */
    private String activationHint(String productId) {
        JSONObject item = priceObjects.get(productId);
        String price = "";
        if (item != null) {
            price = item.optString("priceLabel", "");
        }
        String priceText;
        if (price.isEmpty()) {
            priceText = "\u4e0e\u5f53\u524d\u552e\u4ef7\u76f8\u540c\u9762\u503c\u7684";
        } else {
            priceText = price + " ";
        }
        if ("theme.adjust".equals(productId)) {
            return "\u672c\u6b21\u6fc0\u6d3b\uff1a"
                    + (item != null ? item.optString("name", "\u591c\u822a\u9ad8\u7ea7") : "\u591c\u822a\u9ad8\u7ea7")
                    + "\u3002\u8bf7\u4f7f\u7528\u672c\u6b3e\u5355\u54c1\u5361\uff0c\u4e0d\u80fd\u4f7f\u7528\u5176\u4ed6\u8c03\u8282\u6761\u7684\u4efb\u9009\u5361\u3002";
        }
        if (productId != null && EntitlementManager.isAdjustTheme(productId)) {
            return "\u672c\u6b21\u6fc0\u6d3b\uff1a\u201c"
                    + DeviceRepository.getSkinName(productId.substring(productId.lastIndexOf('.') + 1))
                    + "\u201d\u3002\u53ef\u4f7f\u7528" + priceText
                    + "\u8c03\u8282\u6761\u4efb\u9009\u5361\u6216\u672c\u6b3e\u65e7\u5361\u3002\u4efb\u9009\u5361\u9996\u6b21\u6fc0\u6d3b\u540e\u7ed1\u5b9a\u8be5\u6b3e\u4e0e\u672c\u8f66\uff0c\u540c\u8f66\u91cd\u88c5\u53ef\u6062\u590d\u3002";
        }
        if (productId != null && (productId.startsWith("theme.card.") || productId.startsWith("theme.car."))) {
            String key = productId.substring(productId.lastIndexOf('.') + 1);
            return "\u672c\u6b21\u6fc0\u6d3b\uff1a\u201c" + displayName(key) + "\u201d\u3002\u8bf7\u4f7f\u7528" + priceText
                    + (productId.startsWith("theme.car.") ? "\u8f66\u6a21\u4efb\u9009\u5361"
                    : "\u4e3b\u9898\u4efb\u9009\u5361")
                    + "\u6216\u672c\u6b3e\u65e7\u5361\u3002\u9996\u6b21\u6210\u529f\u540e\u7ed1\u5b9a\u8be5\u6b3e\u4e0e\u672c\u8f66\uff0c\u4e0d\u80fd\u6362\u6b3e\u6216\u8f6c\u8f66\uff1b\u540c\u8f66\u91cd\u88c5\u53ef\u6062\u590d\u539f\u6743\u76ca\u3002";
        }
        return "\u4ec5\u6fc0\u6d3b\u5f53\u524d\u4e3b\u9898\uff1b\u8bf7\u4f7f\u7528\u6b64\u5546\u54c1\u5bf9\u5e94\u5361\u5bc6\u3002";
    }

    /**
     * Static handler for the QR session result. An error shows its text and the retry button;
     * otherwise the QR content and code are set and confirm is enabled. If setting the content
     * throws, a failure message and retry are shown instead.
     */
    private static void onQrResult(TextView status, TextView retry, QrCodeView qr, String[] code, TextView confirm,
            String error, String phoneCode, String content, long expiresAt) {
        if (error != null) {
            status.setText(error);
            retry.setVisibility(View.VISIBLE);
            return;
        }
        try {
            qr.setContent(content);
            code[0] = phoneCode;
            qr.setVisibility(View.VISIBLE);
            // expiresAt is in seconds; the minutes left are floored and shown as at least 1, so an
            // expiry 600 s away reads as 10 minutes.
            status.setText("\u7528\u624b\u673a\u626b\u7801\u6253\u5f00\u8f93\u7801\u9875 \u00b7 \u7ea6 "
                    + Math.max(1L, (expiresAt - System.currentTimeMillis() / 1000L) / 60L)
                    + " \u5206\u949f\u5185\u6709\u6548");
            confirm.setEnabled(true);
            confirm.setAlpha(1.0F);
        } catch (Exception e) {
            status.setText("\u4e8c\u7ef4\u7801\u751f\u6210\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u6216\u4f7f\u7528\u8f66\u673a\u76f4\u63a5\u8f93\u5165\u5361\u5bc6");
            retry.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adjust and mine accept every device; card and car need a tile that supports the menu.
     */
    private boolean supportsMode(DeviceTile tile, String category) {
        return "adjust".equals(category) || "mine".equals(category) || tile.supportsMenu;
    }

    /**
     * Marks the page inactive so pending callbacks return early, closes dialogs, stops the
     * repeating task and removes the page's views.
     */
    void destroy() {
        active = false;
        dismissShop();
        dismissPreview();
        mainHandler.removeCallbacks(refreshTask);
        ViewGroup container = this.rootContainer;
        if (container != null) {
            container.removeAllViews();
        }
    }

    /**
     * Bumping requestId makes any in-flight price response stale, and clearing loading lets
     * purchase actions work again after resume.
     */
    void pause() {
        mainHandler.removeCallbacks(refreshTask);
        requestId++;
        loading = false;
        dismissShop();
        dismissPreview();
    }

    /**
     * Refreshes rights and notifies the service, reloads prices silently, and restarts the
     * one-second task after removing any queued copy.
     */
    void resume() {
        if (!active) {
            return;
        }
        refreshEntitlement(true);
        loadPrices(null);
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.post(refreshTask);
    }

    void setKnobService(KnobService knobService) {
        this.knobService = knobService;
    }

    /**
     * Private; pages are built through create, which also sets the container and device and runs
     * build.
     */
    private CarProfile(MainActivity activity, DeviceRepository catalog, KnobService knobService) {
        this.activity = activity;
        this.catalog = catalog;
        this.knobService = knobService;
        this.licenseManager = EntitlementManager.getInstance(activity);
    }

    /**
     * One device in the device grid with its fixed identity and views; only selected changes after
     * creation.
     */
    private static final class DeviceTile {
        final String id;
        final String name;
        final boolean current;
        final boolean supportsMenu;
        final LinearLayout container;
        final TextView nameView;
        final LinearLayout statusChips;
        final LinearLayout styleChips;
        boolean selected;

        DeviceTile(String id, String name, boolean current, boolean supportsMenu, LinearLayout container,
                TextView nameView, LinearLayout statusChips, LinearLayout styleChips, boolean selected) {
            this.id = id;
            this.name = name;
            this.current = current;
            this.supportsMenu = supportsMenu;
            this.container = container;
            this.nameView = nameView;
            this.statusChips = statusChips;
            this.styleChips = styleChips;
            this.selected = selected;
        }
    }

    /**
     * One style preview tile and the views refreshUi updates for it.
     */
    private static final class PreviewTile {
        final String key;
        final LinearLayout container;
        final ImageView image;
        final ImageView lockBadge;
        final TextView titleView;
        final TextView applyButton;

        PreviewTile(String key, LinearLayout container, ImageView image, ImageView lockBadge, TextView titleView,
                TextView applyButton) {
            this.key = key;
            this.container = container;
            this.image = image;
            this.lockBadge = lockBadge;
            this.titleView = titleView;
            this.applyButton = applyButton;
        }
    }
}
