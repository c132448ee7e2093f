/*
 * Full-screen overlay for loading a web page and for its failure: a scrollable, centered column
 * holds a spinner, a title, an optional message and two buttons that run the retry and back
 * callbacks. It starts hidden; showLoading and showError switch between spinner and buttons, and
 * hide removes it. onSizeChanged keeps the column at the view width minus 48dp, capped at 760dp.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

final class AudioLoadingView extends FrameLayout {
    private final ScrollView scrollView;
    private final LinearLayout contentLayout;
    private final ProgressBar progressBar;
    private final TextView titleView;
    private final TextView messageView;
    private final LinearLayout actionsLayout;

    /**
     * Either callback may be null; its button then does nothing when clicked.
     */
    AudioLoadingView(Context base, Runnable retry, Runnable back) {
        super(ViewFactory.themedContext(base));
        Context context = getContext();
        setBackgroundColor(context.getResources().getColor(R.color.bg));
        // Being clickable makes the overlay consume touches, so views underneath do not react
        // while it is shown.
        setClickable(true);
        setFocusable(true);

        scrollView = new ScrollView(context);
        // fillViewport stretches the page to the scroll view's height, so short content is
        // centered vertically rather than sitting at the top.
        scrollView.setFillViewport(true);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout page = ViewFactory.createColumn(context);
        page.setGravity(Gravity.CENTER);
        int pagePad = ViewFactory.dpToPx(context, 24);
        page.setPadding(pagePad, pagePad, pagePad, pagePad);
        scrollView.addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        contentLayout = ViewFactory.createColumn(context);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // onSizeChanged later replaces this MATCH_PARENT width.
        page.addView(contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setIndeterminateTintList(
                ColorStateList.valueOf(ThemeColors.getAccentColor(context)));
        progressBar.setContentDescription("正在加载");
        contentLayout.addView(progressBar, new LinearLayout.LayoutParams(
                ViewFactory.dpToPx(context, 88), ViewFactory.dpToPx(context, 88)));

        titleView = ViewFactory.createDialogTitle(context, "正在加载音效网站");
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.car_text_page_title));
        // A polite live region lets screen readers announce the title when a show method changes
        // it.
        titleView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = ViewFactory.dpToPx(context, 24);
        contentLayout.addView(titleView, titleParams);

        messageView = ViewFactory.createBodyText(context, "");
        messageView.setTextColor(context.getResources().getColor(R.color.text_secondary));
        messageView.setGravity(Gravity.CENTER);
        messageView.setLineSpacing(ViewFactory.dpToPx(context, 5), 1.0f);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = ViewFactory.dpToPx(context, 16);
        contentLayout.addView(messageView, messageParams);

        actionsLayout = ViewFactory.createColumn(context);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = ViewFactory.dpToPx(context, 28);
        contentLayout.addView(actionsLayout, actionsParams);

        TextView retryButton = createActionButton(context, "重新加载", true);
        retryButton.setOnClickListener(ignored -> {
            if (retry != null) {
                retry.run();
            }
        });
        actionsLayout.addView(retryButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView backButton = createActionButton(context, "返回音效中心", false);
        backButton.setOnClickListener(ignored -> {
            if (back != null) {
                back.run();
            }
        });
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        backParams.topMargin = ViewFactory.dpToPx(context, 12);
        actionsLayout.addView(backButton, backParams);
        // Buttons appear only in the error state, and the whole overlay stays hidden until a show
        // method is called.
        actionsLayout.setVisibility(GONE);
        setVisibility(GONE);
    }

    /**
     * Resets to the loading state even after an error: spinner shown, buttons hidden, view
     * scrolled back to the top.
     */
    void showLoading(String message) {
        titleView.setText("正在加载音效网站");
        setMessage(message);
        progressBar.setVisibility(VISIBLE);
        actionsLayout.setVisibility(GONE);
        setVisibility(VISIBLE);
        scrollView.scrollTo(0, 0);
    }

    /**
     * The error state swaps the spinner for the retry and back buttons.
     */
    void showError(String message) {
        titleView.setText("网页暂未打开");
        setMessage(message);
        progressBar.setVisibility(GONE);
        actionsLayout.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        scrollView.scrollTo(0, 0);
    }

    /**
     * Leaves actionsLayout as it was; both show methods set it again before becoming visible.
     */
    void hide() {
        progressBar.setVisibility(GONE);
        setVisibility(GONE);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        int horizontalPadding = ViewFactory.dpToPx(getContext(), 48);
        int maxWidth = ViewFactory.dpToPx(getContext(), 760);
        // Width minus 48dp, clamped to 0..760dp: at density 2 a 1000px view gives 904px, and a
        // 2000px view is capped at 1520px.
        int contentWidth = Math.min(Math.max(0, width - horizontalPadding), maxWidth);
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        // Reassigns only on change, since setLayoutParams requests a new layout pass.
        if (params.width != contentWidth) {
            params.width = contentWidth;
            contentLayout.setLayoutParams(params);
        }
    }

    /**
     * A null or empty message hides the text view so it leaves no gap below the title.
     */
    private void setMessage(String message) {
        messageView.setText(message == null ? "" : message);
        messageView.setVisibility(message == null || message.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * The primary flag passes through to ViewFactory.createButton; height and text size come from
     * the car CTA dimensions.
     */
    private static TextView createActionButton(
            Context context, String text, boolean primary) {
        TextView button = ViewFactory.createButton(context, text, primary);
        button.setMinHeight(
                ViewFactory.getDimenPixelSize(context, R.dimen.car_cta_height));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.car_cta_text));
        int padding = ViewFactory.dpToPx(context, 16);
        button.setPadding(padding, padding, padding, padding);
        return button;
    }
}
