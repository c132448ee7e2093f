/*
 * Shows a dialog for either the help guide or the EVCC website. The dialog holds a QR code, the
 * URL as selectable text and a copy button, and its positive button tries to open the URL in a
 * browser. showHelp and showEvccSite only choose the URL and the texts. Both pass them to
 * showQrPage, which builds the view column and hands it to MainActivity.buildFormDialog.
 */
package com.lanvevio.jiplus;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class HelpDialogs {

    static final String HELP_URL = "https://help.example/";
    static final String EVCC_URL = "https://evcc.chatweb.cloud/";

    private HelpDialogs() {
    }

    static void showHelp(MainActivity activity, boolean audioOnly) {
        // audioOnly picks the page that is appended to HELP_URL. True gives HELP_URL +
        // "audio.html" and the audio tutorial titles; false gives "guide.html" and the general
        // help titles.
        showQrPage(activity, HELP_URL + (audioOnly ? "audio.html" : "guide.html"), audioOnly ? "音频图文教程" : "帮助与教程", "快速上手 · 设备配置 · 音频喊话 · 常见问题", "用手机扫码，边看图边配置。也可以直接在车机浏览器打开，或复制链接发给车友。");
    }

    static void showEvccSite(MainActivity activity) {
        showQrPage(activity, EVCC_URL, "EVCC 官方网站", "车辆数据与车控能力来源", "吉+通过连接 EVCC 获取车辆状态数据并使用车控能力，需要先安装 EVCC 并完成相应授权。可用手机扫码访问 EVCC 官网，或在车机浏览器中打开。");
    }

    private static void showQrPage(MainActivity activity, String url, String title, String subtitle, String intro) {
        ViewGroup root = ViewFactory.createColumn(activity);
        root.addView(ViewFactory.createBodyText(activity, intro));
        QrCodeView qrCodeView = new QrCodeView(ViewFactory.themedContext(activity));
        qrCodeView.setContent(url);
        qrCodeView.setContentDescription(title + "二维码");
        // The QR square is 240dp on each side and is converted to pixels here, so it keeps the
        // same physical size on screens of any density.
        int size = ViewFactory.dpToPx(activity, 240);
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(size, size);
        qrParams.gravity = Gravity.CENTER_HORIZONTAL;
        qrParams.topMargin = ViewFactory.dpToPx(activity, 16);
        qrParams.bottomMargin = ViewFactory.dpToPx(activity, 16);
        root.addView(qrCodeView, qrParams);
        TextView urlText = ViewFactory.createSecondaryText(activity, url);
        urlText.setTextIsSelectable(true);
        root.addView(urlText);
        View copy = ViewFactory.createButton(activity, "复制链接", false);
        root.addView(copy);
        copy.setOnClickListener(view -> copyLink(activity, title, url, view));
        // The positive action returns openInBrowser's result, which is false when no browser could
        // be started.
        activity.buildFormDialog(title, subtitle, root, "在浏览器打开", "关闭", () -> openInBrowser(activity, url));
    }

    private static void copyLink(MainActivity activity, String label, String url, View copyButton) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // If there is no clipboard service, the copy silently does nothing and no toast is shown.
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(label, url));
        Toast.makeText(activity, "链接已复制", Toast.LENGTH_SHORT).show();
    }

    private static boolean openInBrowser(MainActivity activity, String url) {
        try {
            // CATEGORY_BROWSABLE limits the match to activities that accept links opened from a
            // browsable context.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
            return true;
        } catch (ActivityNotFoundException | SecurityException exception) {
            Toast.makeText(activity, "车机没有可用浏览器，请用手机扫描二维码", Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
