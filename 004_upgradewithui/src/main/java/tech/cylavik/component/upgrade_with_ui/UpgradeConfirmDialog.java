/*
 * Builds a confirmation dialog from one inflated layout, with a title, either a message or a
 * caller-supplied view, OK and cancel buttons, and a tip checkbox. Each constructor first calls
 * createConfirmDialog, which inflates the layout and looks up the views. Only after that does it
 * apply text, visibility and listeners, because those steps dereference the looked-up fields. A
 * click on either button goes to a single OnButtonClickListener and then dismisses the dialog,
 * unless setIsDismissAfterClick(false) was called. Checkbox changes are forwarded to an optional
 * OnCheckChangedListener, and the styling setters ignore a zero color or resource id.
 */
package tech.cylavik.component.upgrade_with_ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UpgradeConfirmDialog extends Dialog {

    private Context mContext;
    private LayoutInflater mInflater;
    private View mThisView;

    private TextView title;
    private TextView msg;
    private LinearLayout mCancelButton;
    private LinearLayout mOKButton;
    private OnButtonClickListener mClickListener;

    private LinearLayout mContainer;
    private CheckBox mTipCheckBox;

    /**
     * Defaults to true. The click handlers read it at click time, so a change made after
     * construction takes effect on the next click.
     */
    private boolean mIsDismissAfterClick = true;

    private OnCheckChangedListener mCheckChangeListener;

    /**
     * Shows both buttons and always shows the tip checkbox. An empty title hides the title view,
     * while an empty message keeps whatever text the layout defines.
     */
    public UpgradeConfirmDialog(Context context, String title, String msg, OnButtonClickListener clickListener) {
        super(context);
        createConfirmDialog(context);
        setTitleText(title);
        setMessage(msg);
        setOnClickListener(clickListener);
        mTipCheckBox.setVisibility(View.VISIBLE);
    }

    /**
     * When isNeedCancelButton is false, only the OK button is shown.
     */
    public UpgradeConfirmDialog(Context context, String title, String msg, OnButtonClickListener clickListener,
                                boolean isNeedCancelButton, boolean showCheckbox) {
        super(context);
        createConfirmDialog(context);
        setTitleText(title);
        setMessage(msg);
        if (!isNeedCancelButton) {
            mCancelButton.setVisibility(View.GONE);
        }
        // Visibility is set explicitly here because the other two constructors force the checkbox
        // visible.
        mTipCheckBox.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
        setOnClickListener(clickListener);
    }

    /**
     * The supplied view is added to the container, which is made visible, and the message view is
     * hidden, so setMessage is never called on this path.
     */
    public UpgradeConfirmDialog(Context context, String title, OnButtonClickListener clickListener, View view) {
        super(context);
        createConfirmDialog(context);
        setTitleText(title);
        setOnClickListener(clickListener);
        mContainer.setVisibility(View.VISIBLE);
        mContainer.addView(view);
        msg.setVisibility(View.GONE);
        mTipCheckBox.setVisibility(View.VISIBLE);
    }

    public void setOKButtonText(String text) {
        // The label is a child TextView inside the clickable LinearLayout; if the layout has no
        // tv_ok_btn, the call does nothing.
        TextView okTextView = mOKButton.findViewById(R.id.tv_ok_btn);
        if (okTextView != null) {
            okTextView.setText(text);
        }
    }

    public void setIsDismissAfterClick(boolean isDismissAfterClick) {
        mIsDismissAfterClick = isDismissAfterClick;
    }

    public void setCancelButtonText(String text) {
        TextView cancelTextView = mCancelButton.findViewById(R.id.tv_cancel_btn);
        if (cancelTextView != null) {
            cancelTextView.setText(text);
        }
    }

    /**
     * The checkbox callback installed in init reads this field on every change, so the listener
     * can be set or replaced at any time, and null simply drops the events.
     */
    public void setOnCheckChangeListener(OnCheckChangedListener listener) {
        mCheckChangeListener = listener;
    }

    @SuppressLint("InflateParams")
    private void createConfirmDialog(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        Window win = getWindow();
        // The no-title feature has to be requested before any content is set, which is why it
        // comes ahead of setContentView below. The transparent background removes the default
        // dialog frame behind the inflated layout.
        win.requestFeature(Window.FEATURE_NO_TITLE);
        win.setBackgroundDrawableResource(android.R.color.transparent);
        mThisView = mInflater.inflate(R.layout.com_upgrade_dialog_confirm_view, null);
        // init needs only mThisView, and the constructors use the fields it fills as soon as this
        // method returns.
        init();
        setContentView(mThisView);
    }

    private void init() {
        title = mThisView.findViewById(R.id.tv_title);
        msg = mThisView.findViewById(R.id.tv_content);
        mCancelButton = mThisView.findViewById(R.id.cancel_button);
        mOKButton = mThisView.findViewById(R.id.ok_button);
        mContainer = mThisView.findViewById(R.id.layout_dialog_container);
        mTipCheckBox = mThisView.findViewById(R.id.cb_disable_tip);
        mTipCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mCheckChangeListener != null) {
                    mCheckChangeListener.onCheckedChanged(isChecked);
                }
            }
        });
    }

    public void setTitleTextColor(int color) {
        // A color of 0 counts as "not set" and is skipped, so 0x00000000 cannot be applied through
        // this method.
        if (title != null && color != 0) {
            title.setTextColor(color);
        }
    }

    public void setTitleBackground(int resId) {
        if (title != null && resId != 0) {
            title.setBackgroundResource(resId);
        }
    }

    private void setTitleText(String text) {
        if (title != null) {
            if (TextUtils.isEmpty(text)) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
                title.setText(text);
            }
        }
    }

    /**
     * Applies the same color to both button labels, looking each label up again by id on every
     * call.
     */
    public void setButtonTextColor(int color) {
        TextView okTextView = mOKButton.findViewById(R.id.tv_ok_btn);
        if (okTextView != null && color != 0) {
            okTextView.setTextColor(color);
        }
        TextView cancelTextView = mCancelButton.findViewById(R.id.tv_cancel_btn);
        if (cancelTextView != null && color != 0) {
            cancelTextView.setTextColor(color);
        }
    }

    public void setButtonBackground(int resId) {
        TextView okTextView = mOKButton.findViewById(R.id.tv_ok_btn);
        if (okTextView != null && resId != 0) {
            okTextView.setBackgroundResource(resId);
        }
        TextView cancelTextView = mCancelButton.findViewById(R.id.tv_cancel_btn);
        if (cancelTextView != null && resId != 0) {
            cancelTextView.setBackgroundResource(resId);
        }
    }

    /**
     * Null or empty text returns early and leaves the layout's own tv_content text. Unlike
     * setTitleText, this method never changes visibility.
     */
    private void setMessage(String text) {
        if (msg != null) {
            if (TextUtils.isEmpty(text)) {
                return;
            }
            msg.setText(text);
        }
    }

    /**
     * Both buttons follow the same order: notify the listener first, then dismiss if allowed. The
     * isShowing check skips dismissing when the dialog is not on screen.
     */
    private void setOnClickListener(final OnButtonClickListener clickListener) {
        mClickListener = clickListener;
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) {
                        mClickListener.onCancleButtonClick(v);
                    }
                    if (mIsDismissAfterClick && UpgradeConfirmDialog.this.isShowing()) {
                        UpgradeConfirmDialog.this.dismiss();
                    }
                }
            });
        }
        if (mOKButton != null) {
            mOKButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) {
                        mClickListener.onOkButtonClick(v);
                    }
                    if (mIsDismissAfterClick && UpgradeConfirmDialog.this.isShowing()) {
                        UpgradeConfirmDialog.this.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Each callback receives the clicked button layout as its view argument.
     */
    public interface OnButtonClickListener {

        void onOkButtonClick(View view);

        void onCancleButtonClick(View view);
    }

    public interface OnCheckChangedListener {
        void onCheckedChanged(boolean isChecked);
    }
}
