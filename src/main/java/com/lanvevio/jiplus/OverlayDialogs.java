/*
 * Builds the purchase dialog shown from the authorisation screen: a title, an explanation, a row
 * of two plan cards, a notice and a close button, all inside a scroll view. createUnlockDialog
 * calls addPlanCard once per plan; each card shows its purchase link as a QR code and as text, and
 * has a button that copies the link to the clipboard. The AlertDialog is then created, shown and
 * styled through DialogUtils, and only after that is its window given a background and a size
 * bounded by the screen.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class OverlayDialogs {
    /**
     * Each link is used verbatim three times: encoded in the QR code, shown as text, and placed on
     * the clipboard.
     */
    static final String TRIAL_URL = "https://shop.example/item/trial";
    static final String LONG_TERM_URL = "https://shop.example/item/long-term";

    /**
     * The card gets width 0 with weight 1, so cards added to the same row share its width equally;
     * with the two cards used here, each takes half.
     */
    private static void addPlanCard(Activity activity, LinearLayout row, String title, String subtitle, String url) {
        LinearLayout card = ViewFactory.createColumn(activity);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(ViewFactory.dpToPx(activity, 20), ViewFactory.dpToPx(activity, 20),
                ViewFactory.dpToPx(activity, 20), 0);
        row.addView(card, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView heading = ViewFactory.createDialogTitle(activity, title);
        heading.setGravity(Gravity.CENTER);
        card.addView(heading);
        TextView price = ViewFactory.createSecondaryText(activity, subtitle);
        price.setGravity(Gravity.CENTER);
        card.addView(price);

        // The QR view has a fixed 340dp square size, whatever width the card ends up with.
        QrCodeView qr = new QrCodeView(ThemeColors.themedContext(activity));
        qr.setContent(url);
        qr.setContentDescription(title + "购买二维码");
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(
                ViewFactory.dpToPx(activity, 340), ViewFactory.dpToPx(activity, 340));
        qrParams.topMargin = ViewFactory.dpToPx(activity, 18);
        qrParams.bottomMargin = ViewFactory.dpToPx(activity, 16);
        card.addView(qr, qrParams);

        TextView link = ViewFactory.createSecondaryText(activity, url);
        link.setGravity(Gravity.CENTER);
        card.addView(link);
        TextView copy = ViewFactory.createButton(activity, "复制" + title + "购买链接", false);
        copy.setGravity(Gravity.CENTER);
        copy.setTextSize(22);
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 72));
        copyParams.topMargin = ViewFactory.dpToPx(activity, 12);
        card.addView(copy, copyParams);
        // The listener captures title and url, so each button copies its own card's link; if the
        // clipboard service is unavailable the click does nothing and shows no toast.
        copy.setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(title + "购买链接", url));
                Toast.makeText(activity, "已复制购买链接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    static AlertDialog createUnlockDialog(Activity activity) {
        LinearLayout layout = ViewFactory.createColumn(activity);
        layout.setPadding(ViewFactory.dpToPx(activity, 32), ViewFactory.dpToPx(activity, 24),
                ViewFactory.dpToPx(activity, 32), ViewFactory.dpToPx(activity, 24));
        // The colour is resolved through the themed context so that it follows the current theme's
        // surface colour.
        layout.setBackgroundColor(ThemeColors.themedContext(activity).getResources().getColor(R.color.surface));
        TextView title = ViewFactory.createDialogTitle(activity, "购买吉+授权");
        title.setTextSize(32);
        layout.addView(title);
        layout.addView(ViewFactory.createBodyText(activity,
                "用手机扫码打开商品页，购买后获取卡密，再回到车机粘贴激活。"));

        LinearLayout options = ViewFactory.createRow(activity);
        layout.addView(options, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The call order sets the left-to-right order of the cards: the long-term plan first, then
        // the trial.
        addPlanCard(activity, options, "长期授权", "长期有效 · 一码一车", LONG_TERM_URL);
        addPlanCard(activity, options, "三天试用",
                "成功激活后计时 3 天 · 同车不重复试用", TRIAL_URL);
        TextView notice = ViewFactory.createSecondaryText(activity,
                "价格和订单以商品页为准。扫码或购买不会自动激活；已有卡密可直接返回输入，无需重复购买。");
        LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        noticeParams.topMargin = ViewFactory.dpToPx(activity, 16);
        layout.addView(notice, noticeParams);
        TextView close = ViewFactory.createButton(activity, "返回授权页", true);
        close.setGravity(Gravity.CENTER);
        close.setTextSize(24);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(activity, 76));
        closeParams.topMargin = ViewFactory.dpToPx(activity, 16);
        layout.addView(close, closeParams);
        ScrollView scroller = new ScrollView(ThemeColors.themedContext(activity));
        // With fillViewport the content stretches to the window when it is short, and scrolls when
        // the window is shorter than the layout.
        scroller.setFillViewport(true);
        scroller.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(DialogUtils.wrapDialogContext(activity)).setView(scroller).create();
        // The dialog has to exist before this listener is attached, because the lambda dismisses
        // that dialog instance.
        close.setOnClickListener(view -> dialog.dismiss());
        // Background and size are applied after showing and styling, so they are the last settings
        // written to the window.
        DialogUtils.showStyled(dialog);
        DialogUtils.styleDialog(activity, dialog);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // Each side is the screen size minus 64dp, capped at 1560dp wide and 960dp tall. At
            // density 1 on a 1920x720 screen: width min(1856, 1560) = 1560, height min(656, 960) =
            // 656.
            dialog.getWindow().setLayout(
                    Math.min(metrics.widthPixels - ViewFactory.dpToPx(activity, 64),
                            ViewFactory.dpToPx(activity, 1560)),
                    Math.min(metrics.heightPixels - ViewFactory.dpToPx(activity, 64),
                            ViewFactory.dpToPx(activity, 960)));
        }
        return dialog;
    }
}
