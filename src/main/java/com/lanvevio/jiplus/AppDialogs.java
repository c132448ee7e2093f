/*
 * Builds three kinds of themed modal dialogs: a confirm prompt with an optional danger style, a
 * form that wraps caller-supplied content in a scroll area behind a validator, and a single-choice
 * list that gains a keyword filter at eight or more rows. Each entry point inflates a layout,
 * fills and styles its views, creates the dialog through DialogUtils, wires button listeners to
 * small private handlers, registers a size callback and then shows it. The form and choice size
 * callbacks, and each filter pass on a showing dialog, call sizeDialogToContent, which caps the
 * total height by shrinking the scroll view.
 */
package com.lanvevio.jiplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

final class AppDialogs {
  /**
   * Receives the zero-based position, in the texts array, of the row the user tapped.
   */
  interface ChoiceListener { void onChoice(int index); }

  /**
   * Returns true whether or not an action was given; the boolean result lets it serve as the
   * lambda body passed to DialogUtils.runWithGuard.
   */
  private static boolean runSafely(Runnable action) {
    if (action != null) action.run();
    return true;
  }

  /**
   * The clicked view is unused; the OK action, which may be null, is run through
   * DialogUtils.runWithGuard together with the dialog.
   */
  private static void onConfirmClicked(AlertDialog dialog, Runnable okAction, View ignored) {
    DialogUtils.runWithGuard(dialog, () -> runSafely(okAction));
  }

  /**
   * Runs from the size callback and repeats the danger or theme choices made in showConfirmDialog
   * for the buttons and subject, then sets the window width and background.
   */
  private static void styleConfirmDialog(TextView okButton, TextView cancelButton, boolean danger,
                              Activity activity, String subject, TextView subjectView,
                              AlertDialog dialog) {
    DialogUtils.centerText(okButton); DialogUtils.centerText(cancelButton);
    if (danger) { okButton.setBackgroundResource(R.drawable.bg_btn_danger); okButton.setTextColor(activity.getResources().getColor(R.color.white)); }
    else ThemeColors.applyButtonTheme(activity, okButton);
    // The subject color is reapplied only when a subject was given, which matches the visibility
    // chosen when the dialog was built.
    if (subject != null && subject.length() > 0) subjectView.setTextColor(danger ? activity.getResources().getColor(R.color.danger) : ThemeColors.getAccentColor(activity));
    Window window = dialog.getWindow();
    // The width is the usable screen width minus 80dp, kept at least 1px and capped at 720dp; a
    // 400dp screen gives 320dp, a 1000dp screen gives 720dp. The height wraps the content.
    if (window != null) { int maxWidth = Math.min(ViewFactory.dpToPx(activity, 720), Math.max(1, ScreenUtils.getUsableWidth(activity) - ViewFactory.dpToPx(activity, 80))); window.setLayout(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT); window.setBackgroundDrawableResource(R.drawable.bg_dialog); }
  }
  /**
   * Returns nothing, so callers cannot dismiss the dialog themselves; onOk may be null, and a null
   * title or message is shown as empty text.
   */
  static void showConfirmDialog(final Activity activity, String title, final String subject, String message,
                                String okText, String cancelText, final boolean danger, final Runnable onOk) {
    // Skipping a finishing activity avoids attaching a new window to an activity that is going
    // away.
    if (activity.isFinishing()) return;
    LayoutInflater inflater = ThemeColors.getThemedInflater(activity);
    View view = inflater.inflate(R.layout.dialog_confirm, null);
    DialogUtils.styleView(activity, view);

    ((TextView) view.findViewById(R.id.confirm_title)).setText(title == null ? "" : title);
    final TextView subjectView = view.findViewById(R.id.confirm_subject);
    if (subject != null && subject.length() > 0) {
      subjectView.setVisibility(View.VISIBLE);
      // The subject is wrapped in corner brackets, so a subject of X is shown as 「X」.
      subjectView.setText("「" + subject + "」");
      subjectView.setTextColor(danger ? activity.getResources().getColor(R.color.danger) : ThemeColors.getAccentColor(activity));
    } else subjectView.setVisibility(View.GONE);
    ((TextView) view.findViewById(R.id.confirm_message)).setText(message == null ? "" : message);
    final TextView okButton = view.findViewById(R.id.confirm_ok);
    final TextView cancelButton = view.findViewById(R.id.confirm_cancel);
    DialogUtils.centerText(okButton); DialogUtils.centerText(cancelButton);
    // Null or empty labels fall back to the built-in default confirm and cancel texts.
    okButton.setText(okText == null || okText.length() == 0 ? "确定" : okText);
    cancelButton.setText(cancelText == null || cancelText.length() == 0 ? "取消" : cancelText);
    if (danger) { okButton.setBackgroundResource(R.drawable.bg_btn_danger);
      okButton.setTextColor(activity.getResources().getColor(R.color.white));
    } else ThemeColors.applyButtonTheme(activity, okButton);

    ImageView iconView = view.findViewById(R.id.confirm_icon);
    View iconWell = view.findViewById(R.id.confirm_icon_well);
    // The danger flag also picks the icon: a delete glyph tinted with the danger color on a soft
    // danger well, otherwise a check tinted with the accent color on a chip background from the
    // theme.
    iconView.setImageResource(danger ? R.drawable.ic_fn_delete : R.drawable.ic_check);
    if (danger) {
      iconView.setColorFilter(activity.getResources().getColor(R.color.danger));
      iconWell.setBackgroundResource(R.drawable.bg_btn_danger_soft);
    } else {
      iconView.setColorFilter(ThemeColors.getAccentColor(activity));
      iconWell.setBackground(ThemeColors.createChipBackground(activity, 18));
    }

    // Listeners are attached after creation because each handler needs the dialog instance.
    final AlertDialog dialog = DialogUtils.createDialog(activity, view);
    cancelButton.setOnClickListener(ignored -> dismissConfirmDialog(dialog));
    okButton.setOnClickListener(ignored -> onConfirmClicked(dialog, onOk, ignored));
    // The callback captures the views built above, so the same button and subject views are
    // restyled each time it fires.
    DialogUtils.setSizeListener(dialog, () ->
        styleConfirmDialog(okButton, cancelButton, danger, activity, subject, subjectView, dialog));

    DialogUtils.showStyled(dialog);
  }
  private static void dismissConfirmDialog(AlertDialog dialog) { dialog.dismiss(); }

  // Caps the dialog at the visible screen height by shrinking the scroll area.
  private static void sizeDialogToContent(Activity activity, AlertDialog dialog, View root, int scrollId) {
    // Returns early when the window or root is missing; a missing scroll view is tolerated and
    // then only the width and wrap-content height are applied.
    Window window = dialog.getWindow(); if (window == null || root == null) return;
    final ScrollView scroll = root.findViewById(scrollId);
    // This is the same width rule as the confirm dialog: usable width less 80dp, at least 1px,
    // capped at 720dp.
    int usable = Math.max(1, ScreenUtils.getUsableWidth(activity) - ViewFactory.dpToPx(activity, 80));
    int width = Math.min(ViewFactory.dpToPx(activity, 720), usable);
    Rect visible = new Rect();
    window.getDecorView().getWindowVisibleDisplayFrame(visible);
    // The cap is the visible display frame less 40dp; if that frame has zero height, it falls back
    // to the full display height less 80dp.
    int maxHeight = visible.height() > 0
        ? Math.max(1, visible.height() - ViewFactory.dpToPx(activity, 40))
        : activity.getResources().getDisplayMetrics().heightPixels - ViewFactory.dpToPx(activity, 80);
    // Resetting the scroll view to wrap content first undoes any cap from an earlier pass, so the
    // measurement below sees the full content; without it a list shrunk once could never grow back
    // after filtering.
    if (scroll != null) {
      ViewGroup.LayoutParams scrollParams = scroll.getLayoutParams();
      if (scrollParams == null) scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      scrollParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; scroll.setLayoutParams(scrollParams);
    }

    ViewGroup.LayoutParams rootParams = root.getLayoutParams();
    if (rootParams == null) rootParams = new FrameLayout.LayoutParams(width, -2);
    rootParams.width = width; rootParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; root.setLayoutParams(rootParams);
    // Measuring at the exact dialog width with unbounded height yields the natural content height.
    root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

    int height = root.getMeasuredHeight();
    // Worked case: a natural height of 1400px with a 1000px scroll view and a 1000px cap leaves
    // 400px of fixed parts and gives the scroll view 600px; the scroll view never drops below
    // 84dp, so on a very short screen the content can exceed the maxHeight window.
    if (height > maxHeight && scroll != null) {
      int fixedHeight = Math.max(0, height - scroll.getMeasuredHeight());
      ViewGroup.LayoutParams scrollParams = scroll.getLayoutParams();
      scrollParams.height = Math.max(ViewFactory.dpToPx(activity, 84), maxHeight - fixedHeight);
      scroll.setLayoutParams(scrollParams);
      rootParams.height = maxHeight; root.setLayoutParams(rootParams);
      window.setLayout(width, maxHeight);
    } else window.setLayout(width, -2);
    window.setBackgroundDrawableResource(R.drawable.bg_dialog);
  }

  /**
   * Returns the dialog so callers can dismiss it, or null when the activity is finishing. A null
   * validator lets OK always pass, and onReady runs from the size callback before the dialog is
   * resized.
   */
  static AlertDialog showFormDialog(Activity activity, String title, String subtitle, View content,
                                    String okText, String cancelText, final MainActivity.Condition validator,
                                    final Runnable onReady) {
    if (activity.isFinishing()) return null;
    LayoutInflater inflater = ThemeColors.getThemedInflater(activity);
    View root = inflater.inflate(R.layout.dialog_form, null);
    DialogUtils.styleView(activity, root);
    ((TextView) root.findViewById(R.id.form_title)).setText(title == null ? "" : title);
    TextView subtitleView = root.findViewById(R.id.form_subtitle);
    if (subtitle != null && subtitle.length() > 0) { subtitleView.setVisibility(View.VISIBLE); subtitleView.setText(subtitle); }
    else subtitleView.setVisibility(View.GONE);
    LinearLayout body = root.findViewById(R.id.form_body);
    // The choice_scroll id lets sizeDialogToContent find this scroll view by the same id that
    // choice lists use.
    ScrollView scroll = new ScrollView(ViewFactory.themedContext(activity));
    scroll.setId(R.id.choice_scroll); scroll.setFillViewport(false); scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    // Content is detached from any current parent first, since addView throws for a view that
    // already has one; null content leaves the scroll view empty.
    if (content != null) { if (content.getParent() instanceof ViewGroup) ((ViewGroup) content.getParent()).removeView(content); scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); }
    body.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    final TextView ok = root.findViewById(R.id.form_ok);
    final TextView cancel = root.findViewById(R.id.form_cancel);
    DialogUtils.centerText(ok); DialogUtils.centerText(cancel);
    cancel.setText(cancelText == null || cancelText.length() == 0 ? "取消" : cancelText);
    final AlertDialog dialog = DialogUtils.createDialog(activity, root);
    cancel.setOnClickListener(ignored -> dismissFormDialog(dialog));
    // With no OK label, OK is hidden and cancel gets weight 1 and zero width so that it takes up
    // the row.
    if (okText == null || okText.length() == 0) {
      ok.setVisibility(View.GONE);
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cancel.getLayoutParams();
      if (params != null) { params.weight = 1f; params.width = 0; cancel.setLayoutParams(params); }
    } else { ok.setText(okText); ok.setOnClickListener(ignored -> onFormOkClicked(dialog, validator, ignored)); }
    DialogUtils.setSizeListener(dialog, () -> onFormShown(ok, cancel, content, onReady, activity, dialog, root));
    DialogUtils.showStyled(dialog); return dialog;
  }
  /**
   * Runs the validator, or passes when there is none, under DialogUtils.runWithGuard with the
   * dialog.
   */
  private static void onFormOkClicked(AlertDialog dialog, MainActivity.Condition validator, View ignored) {
    DialogUtils.runWithGuard(dialog, () -> isFormValid(validator));
  }

  /**
   * Sizing comes last so that any view changes onReady makes are part of the measurement; OK is
   * colored as an action only when it is visible.
   */
  private static void onFormShown(TextView ok, TextView cancel, View content, Runnable onReady,
                           Activity activity, AlertDialog dialog, View root) {
    DialogUtils.centerText(ok); DialogUtils.centerText(cancel);
    if (ok.getVisibility() == View.VISIBLE) DialogUtils.setActionColor(ok, true);
    InputValidator.attachReadinessHint(content, ok); if (onReady != null) onReady.run();
    sizeDialogToContent(activity, dialog, root, R.id.choice_scroll);
  }
  private static void dismissFormDialog(AlertDialog dialog) { dialog.dismiss(); }
  /**
   * A null validator counts as valid.
   */
  private static boolean isFormValid(MainActivity.Condition validator) { return validator == null || validator.check(); }

  /**
   * Does nothing if the layout lacks the search bar or field; the clear button and empty-state
   * text are optional.
   */
  private static void setupChoiceSearch(final Activity activity, final View root,
                                        final LinearLayout list, final ScrollView scroll,
                                        final AlertDialog dialog) {
    final View bar = root.findViewById(R.id.choice_search_bar);
    final EditText search = root.findViewById(R.id.choice_search);
    final TextView clear = root.findViewById(R.id.choice_search_clear);
    final TextView empty = root.findViewById(R.id.choice_empty);
    if (bar == null || search == null) return;
    bar.setVisibility(View.VISIBLE);
    // One Runnable is shared by the watcher, so each text change runs the same full filter pass
    // over all rows.
    final Runnable filter = () -> filterChoices(search, list, activity, empty, clear, scroll, dialog, root);
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) { filter.run(); }
      @Override public void afterTextChanged(Editable s) {}
    });
    if (clear != null) clear.setOnClickListener(ignored -> clearSearchText(search, ignored));
  }
  private static void filterChoices(EditText search, LinearLayout list, Activity activity,
                                    TextView empty, TextView clear, ScrollView scroll,
                                    AlertDialog dialog, View root) {
    // The keyword and the row tags are both lower-cased with Locale.ROOT, so matching ignores case
    // and does not depend on the device locale; an all-whitespace keyword trims to empty and shows
    // every row.
    String keyword = search.getText() == null ? "" : search.getText().toString().trim().toLowerCase(Locale.ROOT);
    int shown = 0;
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      Object tag = row.getTag();
      // Rows without a String tag match only the empty keyword.
      String text = tag instanceof String ? ((String) tag).toLowerCase(Locale.ROOT) : "";
      boolean match = keyword.isEmpty() || text.contains(keyword);
      row.setVisibility(match ? View.VISIBLE : View.GONE);
      if (match) {
        ViewGroup.LayoutParams params = row.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
          ((LinearLayout.LayoutParams) params).topMargin = shown == 0 ? 0 : ViewFactory.dpToPx(activity, 10);
          row.setLayoutParams(params);
        }
        shown++;
      }
    }
    if (empty != null) empty.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
    if (clear != null) clear.setVisibility(keyword.isEmpty() ? View.GONE : View.VISIBLE);
    // Scrolling back to the top keeps the first match in view; resizing is skipped while the
    // dialog is not showing.
    if (scroll != null) scroll.scrollTo(0, 0);
    if (dialog.isShowing()) sizeDialogToContent(activity, dialog, root, R.id.choice_scroll);
  }
  private static void clearSearchText(EditText search, View ignored) { search.setText(""); }
  /**
   * Tolerates a null listener, in which case a tap selects nothing.
   */
  private static void notifyChoiceSelected(ChoiceListener listener, int index) {
    if (listener != null) listener.onChoice(index);
  }

  /**
   * The dialog is read back from the root's tag, which showChoiceDialog sets after creation,
   * because the row listeners are attached before the dialog exists.
   */
  private static void onChoiceItemClicked(View root, ChoiceListener listener, int index, View ignored) {
    AlertDialog dialog = (AlertDialog) root.getTag();
    DialogUtils.runGuarded(dialog, () -> notifyChoiceSelected(listener, index));
  }

  private static void dismissChoiceDialog(AlertDialog dialog) { dialog.dismiss(); }

  /**
   * Returns without showing when the activity is finishing or texts is null or empty. subtexts,
   * iconResIds and checkIconIds may be null or shorter than texts; missing or zero entries fall
   * back to an empty subtext, a blue tile and a check icon.
   */
  static void showChoiceDialog(Activity activity, String title, String subtitle, String[] texts,
                               String[] subtexts, int[] iconResIds, int[] checkIconIds,
                               final ChoiceListener listener) {
    if (activity.isFinishing() || texts == null || texts.length == 0) return;
    LayoutInflater inflater = ThemeColors.getThemedInflater(activity);
    View root = inflater.inflate(R.layout.dialog_choice_list, null);
    DialogUtils.styleView(activity, root);
    ((TextView) root.findViewById(R.id.choice_title)).setText(title == null ? "" : title);
    TextView subtitleView = root.findViewById(R.id.choice_subtitle);
    if (subtitle != null && subtitle.length() > 0) { subtitleView.setVisibility(View.VISIBLE); subtitleView.setText(subtitle); }
    else subtitleView.setVisibility(View.GONE);
    LinearLayout list = root.findViewById(R.id.choice_list); ScrollView scroll = root.findViewById(R.id.choice_scroll);
    // If any label has more than 18 characters, every row switches from a fixed 84dp height to
    // two-line titles with wrap-content height and an 84dp minimum, which keeps all rows alike.
    boolean longText = false; for (String text : texts) if (text != null && text.length() > 18) { longText = true; break; }
    for (int i = 0; i < texts.length; i++) {
      String sub = subtexts != null && i < subtexts.length ? subtexts[i] : "";
      int icon = iconResIds != null && i < iconResIds.length && iconResIds[i] != 0 ? iconResIds[i] : R.drawable.bg_tile_blue;
      int check = checkIconIds != null && i < checkIconIds.length && checkIconIds[i] != 0 ? checkIconIds[i] : R.drawable.ic_check;
      View view = ViewFactory.inflateMenuRow(activity, icon, check, texts[i] == null ? "" : texts[i], sub);
      if (longText) { TextView rowTitle = view.findViewById(R.id.fn_menu_row_title); if (rowTitle != null) rowTitle.setMaxLines(2); view.setMinimumHeight(ViewFactory.dpToPx(activity, 84)); }
      // The copy is effectively final, which the click lambda needs in order to capture it.
      final int index = i;
      // The tag is what the search filter matches: the title, then a space and the subtext when
      // there is one, so title A with subtext B is tagged "A B".
      String tag = texts[i] == null ? "" : texts[i]; if (sub != null && sub.length() > 0) tag += " " + sub; view.setTag(tag);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, longText ? -2 : ViewFactory.dpToPx(activity, 84));
      if (i > 0) params.topMargin = ViewFactory.dpToPx(activity, 10);
      list.addView(view, params);
      view.setOnClickListener(ignored -> onChoiceItemClicked(root, listener, index, ignored));
    }
    final AlertDialog dialog = DialogUtils.createDialog(activity, root);
    // Storing the dialog on the root lets row handlers created earlier reach it.
    root.setTag(dialog);
    View.OnClickListener dismiss = ignored -> dismissChoiceDialog(dialog);
    root.findViewById(R.id.choice_close).setOnClickListener(dismiss);
    TextView cancel = root.findViewById(R.id.choice_cancel); DialogUtils.centerText(cancel); cancel.setOnClickListener(dismiss);
    // The search bar appears only for eight or more options.
    if (texts.length >= 8) setupChoiceSearch(activity, root, list, scroll, dialog);

    DialogUtils.setSizeListener(dialog, () -> refreshChoiceLayout(cancel, activity, dialog, root));
    DialogUtils.showStyled(dialog);
  }
  /**
   * Size callback for choice dialogs: it recenters the cancel text and then recomputes the height
   * cap.
   */
  private static void refreshChoiceLayout(TextView cancel, Activity activity, AlertDialog dialog, View root) {
    DialogUtils.centerText(cancel); sizeDialogToContent(activity, dialog, root, R.id.choice_scroll);
  }
  /**
   * Holds only static helpers and cannot be instantiated.
   */
  private AppDialogs() {}
}
