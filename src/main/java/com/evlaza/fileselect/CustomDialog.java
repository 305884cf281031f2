package com.evlaza.fileselect;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Loading dialog shown while picked files are copied: the message, the file being copied (the
 * caller fills copyFilesName), how many files are left, and the copy progress in percent.
 */
public class CustomDialog extends Dialog {
    private final TextView remainCountView;
    private final ProgressBar progressBar;
    private int remainCount;

    public CustomDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content is set here, so findViewById works before show().
        setContentView(R.layout.custom_dialog);
        TextView messageView = findViewById(R.id.dialogMessage);
        messageView.setText(message);
        remainCountView = findViewById(R.id.remainCount);
        progressBar = findViewById(R.id.copyProgress);
    }

    public void setTotalCount(int totalCount) {
        remainCount = totalCount;
        remainCountView.setText("剩余" + remainCount + "个文件");
    }

    public void reduceCount() {
        setTotalCount(remainCount - 1);
    }

    public void updateProgress(int progress) {
        progressBar.setProgress(progress);
    }
}
