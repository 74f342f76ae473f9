/*
 * Builds a dialog from dialog_qr_layout that either shows a QR drawable with one text or hides the
 * image and shows another text, depending on mode, with an optional OK button. Builder setters
 * store the values, and create applies them and returns the dialog unshown.
 */
package com.yl.ylapp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class QrDialog extends Dialog {

    public QrDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private String mode;
        private Context context;
        private Drawable qrImage;

        private OnClickListener okListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setQrImage(Drawable qrImage) {
            this.qrImage = qrImage;
            return this;
        }

        public Builder setMode(String mode) {
            this.mode = mode;
            return this;
        }

        public Builder setOkListener(OnClickListener listener) {
            this.okListener = listener;
            return this;
        }

        public QrDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final QrDialog dialog = new QrDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_qr_layout, null);

            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // mode must be set before create because equals is called on it; only "master" gets
            // qr_text1, and "slave" or any other value gets qr_text2.
            if (mode.equals("master")) {
                ((TextView) layout.findViewById(R.id.tv_qr_message)).setText(R.string.qr_text1);
            } else if (mode.equals("slave")) {
                ((TextView) layout.findViewById(R.id.tv_qr_message)).setText(R.string.qr_text2);
            } else {
                ((TextView) layout.findViewById(R.id.tv_qr_message)).setText(R.string.qr_text2);
            }
            // The drawable is set as the ImageView's background rather than its image; for any
            // mode except "master" the view is GONE and qrImage is ignored.
            if (mode.equals("master")) {
                ((ImageView) layout.findViewById(R.id.iv_qr_image)).setBackgroundDrawable(qrImage);
            } else if (mode.equals("slave")) {
                ((ImageView) layout.findViewById(R.id.iv_qr_image)).setVisibility(View.GONE);
            } else {
                ((ImageView) layout.findViewById(R.id.iv_qr_image)).setVisibility(View.GONE);
            }

            if (okListener != null) {
                ((Button) layout.findViewById(R.id.qr_ok)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The OK button reports BUTTON_NEGATIVE to the listener, and the dialog is
                        // not dismissed here.
                        okListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            } else {
                // Without a listener, the OK button is set to GONE.
                layout.findViewById(R.id.qr_ok).setVisibility(View.GONE);
            }

            dialog.setContentView(layout);
            return dialog;

        }
    }

}
