/*
 * Presents the per-entry operations menu as a dialog of about four-fifths the screen width. Its
 * four buttons (edit, delete, update key, history) run listeners that the caller passes in; the
 * dialog does no work on the entry itself.
 */
package com.bravorix.PasswordManager;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ItemDialog extends Dialog {

    /**
     * Activity whose WindowManager supplies the display size in onCreate.
     */
    Activity context;
    private View.OnClickListener mEditClickListener;
    private View.OnClickListener mDeleteClickListener;
    private View.OnClickListener mUpdateClickListener;
    private View.OnClickListener mHistoryClickListener;


    /**
     * Creates the dialog without listeners, so all four buttons get null click listeners.
     */
    public ItemDialog(Activity context) {
        super(context);
        this.context = context;
    }

    public ItemDialog(Activity context, View.OnClickListener _onEditClick
            , View.OnClickListener _onDeleteClick
            , View.OnClickListener _onUpdateClick
            , View.OnClickListener _onHistoryClick) {
        super(context);
        this.context = context;
        mEditClickListener = _onEditClick;
        mDeleteClickListener = _onDeleteClick;
        mUpdateClickListener = _onUpdateClick;
        mHistoryClickListener = _onHistoryClick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.itemdialog);
        Window dialogWindow = getWindow();
        WindowManager windowManager = context.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        Point size = new Point();
        display.getSize(size);
        // Sets the width to 80% of the display width, for example 864 pixels on a display 1080
        // pixels wide.
        lp.width = (int) (size.x * 0.8); // 宽度

        dialogWindow.setAttributes(lp);
        //编辑
        findViewById(R.id.itemDialogEdit).setOnClickListener(mEditClickListener);
        //删除
        findViewById(R.id.itemDialogDelete).setOnClickListener(mDeleteClickListener);
        //更新密钥
        findViewById(R.id.itemDialogUpdate).setOnClickListener(mUpdateClickListener);
        //历史
        findViewById(R.id.itemDialogHistory).setOnClickListener(mHistoryClickListener);

        // Lets the back key cancel the dialog, which fires any cancel listener the caller set.
        setCancelable(true);
    }
}
