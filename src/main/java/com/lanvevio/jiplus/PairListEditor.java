/*
 * Edits the text of a source EditText as a list of rows, each holding one name and one written
 * value. Whenever the source text changes from outside, all rows are rebuilt from it; whenever a
 * row is typed in or removed, the rows are written back to the source under a flag that stops that
 * write from rebuilding them again. Text that does not pass isValidFormat is shown only as a
 * read-only note, so it is never rewritten by this editor.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 以「档位名称 / 写入值」双列行逐行编辑 `写入值=档位名称(;写入值=档位名称)*`
 * 形式的编辑框文本；无法无损拆分的文本只显示只读提示。
 */
public final class PairListEditor extends LinearLayout {

    private final EditText source;
    private final List<EditText[]> rows = new ArrayList<>();
    /**
     * True only while syncToSource writes the source; without it, each keystroke would rebuild
     * every row and the focused field would be replaced mid-edit.
     */
    private boolean suppressSync;

    public PairListEditor(Context context, EditText source) {
        super(context);
        this.source = source;
        setOrientation(VERTICAL);
        source.addTextChangedListener(changeWatcher(() -> {
            if (!suppressSync) rebuild();
        }));
        rebuild();
    }

    /**
     * 空文本，或 `写入值=档位名称(;写入值=档位名称)*`：写入值为数字或布尔值且逐项
     * 去重，档位名称非空、无首尾空白、不含换行、逗号或竖线。
     */
    public static boolean isValidFormat(String text) {
        if (text.isEmpty()) return true;
        // The -1 limit keeps trailing empty entries, so "1=a;" yields an empty last entry that
        // fails the two-part check.
        String[] entries = text.split(";", -1);
        HashSet<String> names = new HashSet<>();
        for (String entry : entries) {
            String[] parts = entry.split("=", -1);
            // The value pattern accepts "-1.5", "true" or "0" but rejects "1.", "+1" and ".5"; the
            // duplicate check is on the written value, so "1=a;1=b" fails.
            if (parts.length != 2
                    || !parts[0].matches("-?[0-9]+(?:\\.[0-9]+)?|true|false")
                    || parts[1].isEmpty()
                    || !parts[1].equals(parts[1].trim())
                    || parts[1].contains("\n")
                    || parts[1].contains(",") || parts[1].contains("|")
                    || !names.add(parts[0])) {
                return false;
            }
        }
        return true;
    }

    private void rebuild() {
        removeAllViews();
        rows.clear();
        String value = source.getText().toString();
        if (!isValidFormat(value)) {
            TextView readOnly = new TextView(getContext());
            styleLabel(readOnly);
            readOnly.setText("历史映射保留原文。此格式无法无损转换为逐行编辑，"
                    + "请在技术信息中查看／编辑。");
            addView(readOnly);
            return;
        }
        LinearLayout header = new LinearLayout(getContext());
        header.setPadding(dp(16), 0, dp(16), 0);
        String[] headers = {"档位名称", "写入值"};
        for (String text : headers) {
            TextView label = new TextView(getContext());
            styleLabel(label);
            label.setText(text);
            LinearLayout.LayoutParams labelParams = new LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            labelParams.rightMargin = dp(16);
            header.addView(label, labelParams);
        }
        // An empty spacer as wide as each row's delete button keeps the two header labels aligned
        // with the fields below.
        header.addView(new View(getContext()), new LayoutParams(dp(128), 1));
        addView(header);
        if (!value.isEmpty()) {
            // isValidFormat has already guaranteed no empty entries and exactly one "=" per entry,
            // so this split and parts[1] cannot fail.
            for (String entry : value.split(";")) {
                String[] parts = entry.split("=", -1);
                addRow(parts[0], parts[1]);
            }
        }
        TextView add = createButton("＋ 添加档位", false);
        LayoutParams addParams = new LayoutParams(dp(240), fieldHeight());
        addParams.topMargin = dp(8);
        addView(add, addParams);
        // The add button is removed and re-added so the new row lands above it and it stays last.
        add.setOnClickListener(clicked -> {
            removeView(add);
            addRow("", "");
            addView(add);
        });
    }

    private void addRow(String value, String name) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(14), dp(16), dp(14));
        row.setBackgroundResource(R.drawable.bg_card);
        EditText nameField = new EditText(getContext());
        EditText valueField = new EditText(getContext());
        styleField(nameField);
        styleField(valueField);
        nameField.setSingleLine();
        valueField.setSingleLine();
        nameField.setHint("档位名称");
        valueField.setHint("写入值");
        nameField.setText(name);
        valueField.setText(value);
        for (EditText field : new EditText[]{nameField, valueField}) {
            LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                    0, fieldHeight(), 1);
            fieldParams.rightMargin = dp(16);
            row.addView(field, fieldParams);
        }
        TextView remove = createButton("删除", true);
        row.addView(remove, new LinearLayout.LayoutParams(dp(128), fieldHeight()));
        // Stored as {value, name}, matching the text order "value=name".
        EditText[] entry = {valueField, nameField};
        rows.add(entry);
        LinearLayout.LayoutParams rowParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = dp(12);
        addView(row, rowParams);
        // The watchers are attached only after setText, so filling a row during rebuild does not
        // sync a partial list back and cut off the entries not yet added.
        Runnable sync = () -> syncToSource();
        nameField.addTextChangedListener(changeWatcher(sync));
        valueField.addTextChangedListener(changeWatcher(sync));
        remove.setOnClickListener(clicked -> {
            rows.remove(entry);
            removeView(row);
            syncToSource();
        });
    }

    /**
     * Joins the rows in display order, for example rows (low, 0) and (high, 1) become
     * "0=low;1=high".
     */
    private void syncToSource() {
        StringBuilder value = new StringBuilder();
        for (EditText[] entry : rows) {
            String writtenValue = entry[0].getText().toString();
            String name = entry[1].getText().toString();
            // These two characters are the separators, so a row holding one is not written at all;
            // the error goes on the name field and the source keeps its previous text.
            if (writtenValue.contains(";") || writtenValue.contains("=")
                    || name.contains(";") || name.contains("=")) {
                entry[1].setError("名称和值不能含 ; 或 =");
                return;
            }
            if (value.length() > 0) value.append(';');
            value.append(writtenValue).append('=').append(name);
        }
        // setText runs the source's watcher synchronously, so the flag is raised only around that
        // call.
        suppressSync = true;
        source.setText(value.toString());
        suppressSync = false;
    }

    /**
     * Each row is checked as a one-entry string through isValidFormat, and repeats across rows are
     * caught with a set; for example an empty row becomes "=" and fails the number pattern.
     */
    public boolean isValid() {
        HashSet<String> values = new HashSet<>();
        for (EditText[] entry : rows) {
            String writtenValue = entry[0].getText().toString();
            if (!isValidFormat(writtenValue + "=" + entry[1].getText().toString())
                    || !values.add(writtenValue)) {
                // Only the first failing row is marked and focused.
                entry[0].setError("请填写不重复的数字／布尔值和档位名称");
                entry[0].requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Same checks as isValid, but it leaves the fields untouched and returns an empty string when
     * every row passes.
     */
    String validationError() {
        HashSet<String> values = new HashSet<>();
        for (EditText[] entry : rows) {
            String writtenValue = entry[0].getText().toString();
            if (!isValidFormat(writtenValue + "=" + entry[1].getText().toString())
                    || !values.add(writtenValue)) {
                return "请填写不重复的数字／布尔值和档位名称";
            }
        }
        return "";
    }

    private TextView createButton(String text, boolean destructive) {
        TextView button = new TextView(getContext());
        styleLabel(button);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.bg_btn_ghost);
        button.setTextColor(destructive
                ? getResources().getColor(R.color.danger)
                : ThemeColors.getAccentColor(getContext()));
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    private void styleField(EditText field) {
        styleLabel(field);
        field.setTextColor(getResources().getColor(R.color.text));
        field.setHintTextColor(getResources().getColor(R.color.text_hint));
        field.setBackgroundResource(R.drawable.bg_card_inner);
        field.setPadding(dp(20), dp(12), dp(20), dp(12));
    }

    private static void styleLabel(TextView label) {
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getResources()
                .getDimension(R.dimen.car_text_body));
        label.setMinHeight(label.getResources().getDimensionPixelSize(
                R.dimen.car_field_height));
    }

    private int fieldHeight() {
        return getResources().getDimensionPixelSize(R.dimen.car_field_height);
    }

    private int dp(int value) {
        // Converts density-independent pixels; at density 1.5, dp(16) gives 24 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Only afterTextChanged acts, so the action sees the text after each change has been applied.
     */
    private static TextWatcher changeWatcher(Runnable action) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable editable) { action.run(); }
        };
    }
}
