/*
 * Shows download progress in a centered, full-width AlertDialog with a title, a progress bar, and
 * size and speed labels. onCreate inflates the layout into mRootView and looks up the views there.
 * show() then makes mRootView the window's content, so every setter acts on those views. Before
 * the dialog is first created, only setMessage is kept, held in mMessage and applied in onCreate.
 * Calls to setMax, setProgress, setSize and setSpeed made before then are dropped, and the getters
 * return 0.
 */
package tech.cylavik.component.upgrade_with_ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UpgradeProgressDialog extends AlertDialog {

    private ProgressBar mProgressView;

    private TextView mTitleView;
    private CharSequence mMessage;

    private TextView mSizeView;

    private TextView mSpeedView;

    private View mRootView;

    private Context mContext;

    public UpgradeProgressDialog(Context context) {
        super(context);
        mContext = context;
    }

    public UpgradeProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    public UpgradeProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_upgrade_dialog_progress_view);
        // The setters and getters below work on this inflated copy, which show() installs as the
        // window content after creation.
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.com_upgrade_dialog_progress_view, null);
        mTitleView = mRootView.findViewById(R.id.tv_title);
        // Apply a message that was set before the views existed
        if (mTitleView != null && mMessage != null) {
            mTitleView.setText(mMessage);
        }

        mSizeView = mRootView.findViewById(R.id.tv_size);

        mSpeedView = mRootView.findViewById(R.id.tv_speed);

        mProgressView = mRootView.findViewById(R.id.pb_progress_bar);
    }

    @Override
    public void setMessage(CharSequence message) {
        if (mTitleView != null) {
            mTitleView.setText(message);
        } else {
            mMessage = message;
        }
    }

    public void setMax(int max) {
        if (mProgressView != null) {
            mProgressView.setMax(max);
        }
    }

    public int getMax() {
        if (mProgressView != null) {
            return mProgressView.getMax();
        }
        return 0;
    }

    public void setProgress(int progress) {
        if (mProgressView != null) {
            mProgressView.setProgress(progress);
        }
    }

    public int getProgress() {
        if (mProgressView != null) {
            return mProgressView.getProgress();
        }
        return 0;
    }

    public void setSize(String sizeStr) {
        if (mSizeView != null) {
            mSizeView.setText(sizeStr);
        }
    }

    public void setSpeed(String speedStr) {
        if (mSpeedView != null) {
            mSpeedView.setText(speedStr);
        }
    }

    @Override
    public void show() {
        super.show();
        try {
            getWindow().setGravity(Gravity.CENTER);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            getWindow().setContentView(mRootView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
