// Stand-in for MaterialDialogs 0.9 (com.afollestad.materialdialogs.MaterialDialog), which needs the
// old support library: a small Builder over android.app.AlertDialog with the members the app calls
// (title, content, icon, three buttons, a single-choice list, a text input and a progress bar).
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

/**
 * The constructor reads the Builder once to set title, message, icon and buttons, and to build a
 * body of radio items, an EditText and a progress bar. onCreate then puts its own listeners on the
 * buttons, so every press goes through onAction. onAction runs that button's callback and, for
 * positive, the list and input callbacks, then onAny, then dismisses. selectedIndex is shared:
 * onItemClicked moves it and onAction reports it. setProgress and setContent may run on any thread
 * and post their view updates to the main looper.
 */
public class MaterialDialog extends AlertDialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallbackSingleChoice {
        /** Returns true to accept the choice. */
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    private final Builder builder;
    private RadioButton[] itemViews;
    private int selectedIndex;
    private EditText inputEditText;
    private ProgressBar progressBar;
    private TextView progressLabel;
    private int currentProgress;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        Context context = builder.context;
        if (builder.title != null) setTitle(builder.title);
        if (builder.content != null) setMessage(builder.content);
        if (builder.icon != null) setIcon(builder.icon);
        else if (builder.iconRes != 0) setIcon(builder.iconRes);
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelable);
        // The listeners are put on the buttons in onCreate, so that a press runs the callbacks
        // before the dialog decides to close. An input dialog without positive text confirms with OK.
        if (builder.positiveText == null && builder.inputCallback != null) builder.positiveText = context.getText(android.R.string.ok);
        if (builder.positiveText != null) setButton(BUTTON_POSITIVE, builder.positiveText, (OnClickListener) null);
        if (builder.negativeText != null) setButton(BUTTON_NEGATIVE, builder.negativeText, (OnClickListener) null);
        if (builder.neutralText != null) setButton(BUTTON_NEUTRAL, builder.neutralText, (OnClickListener) null);

        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, pad / 2, pad, 0);

        if (builder.items != null) {
            selectedIndex = builder.selectedIndex;
            RadioGroup group = new RadioGroup(context);
            itemViews = new RadioButton[builder.items.length];
            for (int i = 0; i < builder.items.length; i++) {
                final int which = i;
                RadioButton item = new RadioButton(context);
                item.setId(View.generateViewId());
                item.setText(builder.items[i]);
                item.setChecked(i == selectedIndex);
                if (builder.disabledIndices != null && Arrays.asList(builder.disabledIndices).contains(i)) {
                    item.setEnabled(false);
                }
                item.setOnClickListener(v -> onItemClicked(which));
                group.addView(item);
                itemViews[i] = item;
            }
            ScrollView scroll = new ScrollView(context);
            scroll.addView(group);
            body.addView(scroll);
        }

        if (builder.inputCallback != null) {
            inputEditText = new EditText(context);
            int type = builder.inputType;
            if (type == -1) type = InputType.TYPE_CLASS_TEXT;
            else if ((type & InputType.TYPE_MASK_CLASS) == 0) type |= InputType.TYPE_CLASS_TEXT;
            inputEditText.setInputType(type);
            inputEditText.setHint(builder.inputHint);
            if (builder.inputPrefill != null) inputEditText.setText(builder.inputPrefill);
            body.addView(inputEditText);
        }

        if (builder.progress) {
            if (builder.progressIndeterminate) {
                progressBar = new ProgressBar(context);
                progressBar.setIndeterminate(true);
            } else {
                progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setIndeterminate(false);
                progressBar.setMax(builder.progressMax);
                if (builder.showMinMax) {
                    progressLabel = new TextView(context);
                    progressLabel.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                }
            }
            body.addView(progressBar);
            if (progressLabel != null) body.addView(progressLabel);
            updateProgressLabel();
        }

        if (body.getChildCount() > 0) setView(body);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindButton(BUTTON_POSITIVE, DialogAction.POSITIVE);
        bindButton(BUTTON_NEGATIVE, DialogAction.NEGATIVE);
        bindButton(BUTTON_NEUTRAL, DialogAction.NEUTRAL);
        if (inputEditText != null && !builder.inputAllowEmpty) {
            inputEditText.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable s) { updatePositiveEnabled(); }
            });
            updatePositiveEnabled();
        }
    }

    private void bindButton(int which, DialogAction action) {
        Button button = getButton(which);
        if (button != null) button.setOnClickListener(v -> onAction(action));
    }

    private void updatePositiveEnabled() {
        Button positive = getButton(BUTTON_POSITIVE);
        if (positive != null) positive.setEnabled(inputEditText.getText().length() > 0);
    }

    private void onAction(DialogAction action) {
        if (action == DialogAction.POSITIVE) {
            if (builder.onPositive != null) builder.onPositive.onClick(this, action);
            if (builder.listCallback != null && selectedIndex >= 0 && selectedIndex < builder.items.length) {
                builder.listCallback.onSelection(this, itemViews[selectedIndex], selectedIndex, builder.items[selectedIndex]);
            }
            if (builder.inputCallback != null) builder.inputCallback.onInput(this, inputEditText.getText());
        } else if (action == DialogAction.NEGATIVE) {
            if (builder.onNegative != null) builder.onNegative.onClick(this, action);
        }
        if (builder.onAny != null) builder.onAny.onClick(this, action);
        // In this stub every button press closes the dialog after its callbacks. In the library,
        // closing on a press follows the Builder's autoDismiss setting, which is on by default.
        dismiss();
    }

    /**
     * With a positive button the tap only moves the check, and the choice is sent when that button
     * is pressed. Without one, the choice is sent at once and the dialog closes when it is accepted.
     */
    private void onItemClicked(int which) {
        if (builder.positiveText == null && builder.listCallback != null) {
            if (builder.listCallback.onSelection(this, itemViews[which], which, builder.items[which])) {
                selectedIndex = which;
                dismiss();
            } else {
                itemViews[which].setChecked(false);
                if (selectedIndex >= 0) itemViews[selectedIndex].setChecked(true);
            }
        } else {
            selectedIndex = which;
        }
    }

    public EditText getInputEditText() {
        return inputEditText;
    }

    public final int getCurrentProgress() {
        return currentProgress;
    }

    public final int getMaxProgress() {
        return builder.progressMax;
    }

    /** May be called from any thread; the views are updated on the main thread. */
    public final void setProgress(int progress) {
        currentProgress = Math.max(0, Math.min(progress, builder.progressMax));
        onMain(() -> {
            if (progressBar != null) progressBar.setProgress(currentProgress);
            updateProgressLabel();
        });
    }

    public final void incrementProgress(int by) {
        setProgress(currentProgress + by);
    }

    public final void setContent(CharSequence content) {
        onMain(() -> setMessage(content));
    }

    private void updateProgressLabel() {
        if (progressLabel != null) {
            int percent = builder.progressMax > 0 ? currentProgress * 100 / builder.progressMax : 0;
            progressLabel.setText(percent + "%  " + currentProgress + "/" + builder.progressMax);
        }
    }

    private static void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else new Handler(Looper.getMainLooper()).post(action);
    }

    public static class Builder {
        protected final Context context;
        CharSequence title;
        CharSequence content;
        Drawable icon;
        int iconRes;
        CharSequence positiveText;
        CharSequence negativeText;
        CharSequence neutralText;
        SingleButtonCallback onPositive;
        SingleButtonCallback onNegative;
        SingleButtonCallback onAny;
        CharSequence[] items;
        Integer[] disabledIndices;
        int selectedIndex = -1;
        ListCallbackSingleChoice listCallback;
        CharSequence inputHint;
        CharSequence inputPrefill;
        boolean inputAllowEmpty = true;
        InputCallback inputCallback;
        int inputType = -1;
        boolean cancelable = true;
        boolean progress;
        boolean progressIndeterminate;
        int progressMax;
        boolean showMinMax;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder iconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(context.getText(textRes));
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            return negativeText(context.getText(textRes));
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder neutralText(int textRes) {
            this.neutralText = context.getText(textRes);
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        /** Runs after the button's own callback, for every button. */
        public Builder onAny(SingleButtonCallback callback) {
            this.onAny = callback;
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder items(Collection<?> collection) {
            CharSequence[] array = new CharSequence[collection.size()];
            int i = 0;
            for (Object item : collection) array[i++] = String.valueOf(item);
            return items(array);
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            this.listCallback = callback;
            return this;
        }

        public Builder itemsDisabledIndices(Integer... disabledIndices) {
            this.disabledIndices = disabledIndices;
            return this;
        }

        public Builder input(CharSequence hint, CharSequence prefill, InputCallback callback) {
            return input(hint, prefill, true, callback);
        }

        /** Without allowEmpty the positive button stays disabled while the input is empty. */
        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmptyInput, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputAllowEmpty = allowEmptyInput;
            this.inputCallback = callback;
            return this;
        }

        public Builder inputType(int type) {
            this.inputType = type;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder progress(boolean indeterminate, int max) {
            return progress(indeterminate, max, false);
        }

        public Builder progress(boolean indeterminate, int max, boolean showMinMax) {
            this.progress = true;
            this.progressIndeterminate = indeterminate;
            this.progressMax = max;
            this.showMinMax = showMinMax;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
