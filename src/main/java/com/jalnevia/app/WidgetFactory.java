/*
 * Builds settings widgets for MainActivity: a labelled 0–100 slider tied to a speech preference,
 * and an option picker that shows its current choice on a button. The slider writes to the speech
 * engine's preferences, while the picker keeps its options and selection in fields read by the
 * activity's selection binding and reports changes through onSelect.
 */
package com.jalnevia.app;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

public final class WidgetFactory {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void addSeekBar(MainActivity activity, LinearLayout parent, SpeechEngine speechEngine, String str, String key, BooleanSupplier enabled) {
        TextView textView = new TextView(activity);
        parent.addView(textView);
        SeekBar seekBar = new SeekBar(activity);
        seekBar.setMax(100);
        // The starting value comes from getClampedSetting, and the label is then built from the
        // bar's own progress.
        seekBar.setProgress(speechEngine.getClampedSetting(key));
        seekBar.setContentDescription(str);
        textView.setText(str + "：" + seekBar.getProgress());
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
        parent.addView(seekBar, new LinearLayout.LayoutParams(-1, -2));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label tracks every change, including programmatic ones.
                textView.setText(str + "：" + progress);
                // Only user changes are saved, and only while the page is still active.
                if (fromUser && enabled.getAsBoolean()) {
                    speechEngine.prefs.edit().putInt(key, progress).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public static final class OptionPicker {
        public final String label;
        public final boolean describeValueOnly;
        public final Button button;
        public List<String> options = Collections.emptyList();
        public int selected;
        public boolean enabled = true;
        public IntConsumer onSelect = new NoOpIntConsumer();

        public OptionPicker(MainActivity activity, LinearLayout parent, String str, boolean describeValueOnly) {
            this.label = str;
            this.describeValueOnly = describeValueOnly;
            Button createButton = new Button(activity);
            this.button = createButton;
            activity.applyButtonTheme(createButton);
            parent.addView(createButton, new LinearLayout.LayoutParams(-1, -2));
            // The binding reads selection and size live through these callbacks and routes picks
            // through select, so select's guards apply.
            activity.bindSelection(createButton, new MainActivity.SelectionCallback() {
                @Override
                public int getSelectedIndex() {
                    return OptionPicker.this.selected;
                }

                @Override
                public int getItemCount() {
                    return OptionPicker.this.options.size();
                }

                @Override
                public void onItemSelected(int position) {
                    OptionPicker.this.select(position);
                }
            });
            button.setOnClickListener(new CheckBoxClickListener(this, activity, str, 5));
        }

        public final void setOptions(int i, List list) {
            // The list is copied, so later changes to the caller's list do not affect the picker.
            this.options = new ArrayList(list);
            // The index is clamped into range: with 3 options, 7 becomes 2 and -1 becomes 0; with
            // no options, min gives -1 and max raises it to 0.
            this.selected = Math.max(0, Math.min(i, this.options.size() - 1));
            updateText();
        }

        public final void updateText() {
            String str;
            if (this.options.isEmpty()) {
                str = "暂无选项";
            } else {
                str = this.options.get(this.selected);
            }
            String str2 = this.label + "：" + str;
            this.button.setText(str2);
            // With describeValueOnly, screen readers hear just the value instead of label plus
            // value.
            this.button.setContentDescription(this.describeValueOnly ? str : str2);
        }

        public final void select(int i) {
            // Ignored while disabled, out of range or unchanged, so onSelect fires only on a real
            // change.
            if (this.enabled && this.button.isEnabled() && i >= 0 && i < this.options.size() && i != this.selected) {
                this.selected = i;
                updateText();
                this.onSelect.accept(i);
            }
        }
    }
}
