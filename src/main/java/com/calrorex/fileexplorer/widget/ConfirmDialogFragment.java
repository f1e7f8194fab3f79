/*
 * An abstract confirmation dialog fragment. onCreate reads its message, title, image resource and
 * button labels from the argument bundle, and onCreateView builds the view from those values.
 * Subclasses supply onConfirm and onDecline. The OK button dismisses the dialog and then calls
 * onConfirm. The cancel button and cancelling the dialog both end in onDecline. A check row
 * toggles the shared checked flag and the checkbox's selected state.
 */
package com.calrorex.fileexplorer.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvador.panfone.R;

/**
 * 自定义dialog
 */
public abstract class ConfirmDialogFragment extends DialogFragment {

    private TextView contentText; // 内容
    private String title; // 标题名称
    private String message; // 提示内容
    private String checkInfo; // 勾选提示信息
    private Boolean checked = false; // 是否勾选
    private View checkBox;
    private int imageRes = 0; // 图片资源
    private String positiveText = null, negativeText = null;

    /**
     * Cancelling the dialog, for example with the back key, reaches the subclass as a decline, the
     * same as the cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onDecline();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys are "msg", "title", "image", "btn1" and "btn2". A missing string key leaves its
        // field null, and a missing "image" gives 0, which later hides the image view.
        Bundle bundle = getArguments();
        if (bundle != null) {
            message = bundle.getString("msg");
            title = bundle.getString("title");
            imageRes = bundle.getInt("image");
            positiveText = bundle.getString("btn1");
            negativeText = bundle.getString("btn2");
            // The style is applied only when arguments exist. It has to be set before the dialog
            // is created, which is why it is done here and not later.
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // When the flag is set, fullscreen and keep-screen-on are OR-ed into the existing window
        // flags. The attributes are then written back so the window applies them.
        if (checked) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            dialog.getWindow().setAttributes(lp);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        View v = inflater.inflate(R.layout.clone_dialog_confirm, container, false);
        contentText = (TextView) v.findViewById(R.id.content);
        contentText.setText(message);
        TextView titleText = (TextView) v.findViewById(R.id.title_text);
        ImageView imageView = (ImageView) v.findViewById(R.id.image);
        TextView okBtn = (TextView) v.findViewById(R.id.quit_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so onConfirm runs while the
                // dialog is already closing.
                dismiss();
                onConfirm();
            }
        });
        TextView cancelBtn = (TextView) v.findViewById(R.id.quit_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onDecline();
            }
        });
        View checkView = v.findViewById(R.id.check);
        // The check row starts hidden.
        checkView.setVisibility(View.GONE);
        TextView checkTV = (TextView) v.findViewById(R.id.checkinfo);
        checkBox = checkView.findViewById(R.id.checkbox);
        checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag, and the checkbox's selected state follows it. For example, false
                // becomes true and the box is drawn as selected.
                if (!checked) {
                    checked = true;
                } else {
                    checked = false;
                }
                checkBox.setSelected(checked);
            }
        });

        // A null title hides the title view instead of showing empty text.
        if (title != null) {
            titleText.setText(title);
        } else {
            titleText.setVisibility(View.GONE);
        }
        // 0 means no image, and the view is hidden. Any other value is used as the view's
        // background resource.
        if (imageRes == 0) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setBackgroundResource(imageRes);
            imageView.setVisibility(View.VISIBLE);
        }
        if (checkInfo != null) {
            checkTV.setText(checkInfo);
        }
        // Labels change only when positiveText is given. In that case the OK button also gets a
        // different background, and a null negativeText hides the cancel button, leaving one
        // button. Without positiveText, both buttons keep their layout defaults.
        if (positiveText != null) {
            okBtn.setText(positiveText);
            okBtn.setBackgroundResource(R.drawable.anyshare_dialog_common_one_bg);
            if (negativeText != null) {
                cancelBtn.setText(negativeText);
            } else {
                cancelBtn.setVisibility(View.GONE);
            }
        }
        return v;
    }

    /**
     * Runs after the OK button has dismissed the dialog.
     */
    public abstract void onConfirm();

    /**
     * Runs after the cancel button dismisses the dialog, or when the dialog is cancelled.
     */
    public abstract void onDecline();

}
