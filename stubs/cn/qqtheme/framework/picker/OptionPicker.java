// Stand-in for WheelPicker's OptionPicker: lists the options in a single-choice dialog; looks setters do nothing.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

public class OptionPicker {
    private Activity activity;
    private String[] items;
    private int selectedIndex = -1;
    private boolean canceledOnTouchOutside = true;
    private OnOptionPickListener listener;

    public static abstract class OnOptionPickListener {
        public abstract void onOptionPicked(int index, String item);
    }

    public OptionPicker(Activity activity, List<String> items) {
        this.activity = activity;
        this.items = items.toArray(new String[0]);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        canceledOnTouchOutside = cancel;
    }

    public void setDividerRatio(float ratio) {
    }

    public void setShadowColor(int color, int alpha) {
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void setCycleDisable(boolean cycleDisable) {
    }

    public void setTextSize(int size) {
    }

    public void setOnOptionPickListener(OnOptionPickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a plain single-choice dialog instead of WheelPicker's wheel, and tapping a row fires
     * the listener at once with no confirm step.
     */
    public void show() {
        int checked = selectedIndex >= 0 && selectedIndex < items.length ? selectedIndex : -1;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null)
                            listener.onOptionPicked(which, items[which]);
                        d.dismiss();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.show();
    }
}
