package com.meldevo.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.meldevo.util.ResUtil;

/**
 * Dialog whose body is a layout given by the caller. The Builder looks up the views
 * title / message / positiveButton / negativeButton / closeButton in that body by id and skips any
 * that the body does not hold.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Helper class for creating a custom dialog
     */
    public static class Builder {

        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;
        private View contentView;
        // 默认可以取消（返回键、点击外部）
        private boolean isCancel = true;
        // 默认不显示右上角关闭按钮
        private boolean hasCloseBtn = false;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The dialog body; it should hold the ids this dialog looks up.
         */
        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * Shown in the body's "title" view; without a call the body's own text stays.
         */
        public Builder setTitle(int title) {
            // The text is resolved with the builder's context when this is called; toString()
            // drops any styling in the resource.
            this.title = context.getText(title).toString();
            return this;
        }

        /**
         * Shown in the body's "message" view; without a call the body's own text stays.
         */
        public Builder setMessage(int message) {
            this.message = context.getText(message).toString();
            return this;
        }

        /**
         * false: back key and touches outside do not close the dialog.
         */
        public Builder setCancel(boolean isCancel) {
            // One flag controls both the back key and touches outside the dialog.
            this.isCancel = isCancel;
            return this;
        }

        /**
         * true shows the body's "closeButton", which dismisses the dialog; false hides it.
         */
        public Builder setHasColseBtn(boolean hasCloseBtn) {
            this.hasCloseBtn = hasCloseBtn;
            return this;
        }

        /**
         * An empty or null text keeps the button's own text. The dialog is dismissed, then the
         * listener is called with BUTTON_POSITIVE.
         */
        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * An empty or null text keeps the button's own text. The dialog is dismissed, then the
         * listener is called with BUTTON_NEGATIVE.
         */
        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public CustomDialog create() {
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(context, ResUtil.getStyleId(context, "Dialog"));
            dialog.setCancelable(isCancel);
            dialog.setCanceledOnTouchOutside(isCancel);
            // With no body, only the cancel settings above apply; title, message and buttons are
            // ignored.
            if (contentView == null) {
                return dialog;
            }

            View titleView = findView("title");
            // instanceof also rules out null, so a missing "title" view is skipped. Without
            // setTitle, the layout's own text stays.
            if (title != null && titleView instanceof TextView) {
                ((TextView) titleView).setText(title);
            }
            View messageView = findView("message");
            if (message != null && messageView instanceof TextView) {
                ((TextView) messageView).setText(message);
            }

            // Buttons are bound even without text or a listener, so every button present in the
            // body dismisses the dialog.
            bindButton(dialog, findView("positiveButton"), positiveButtonText,
                    positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, findView("negativeButton"), negativeButtonText,
                    negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);

            // The close view's visibility is always set here, overriding whatever the layout
            // declared.
            View closeView = findView("closeButton");
            if (closeView != null) {
                if (hasCloseBtn) {
                    closeView.setVisibility(View.VISIBLE);
                    closeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    closeView.setVisibility(View.GONE);
                }
            }

            // setContentView adds the body to the window, so a body that already has a parent
            // throws; calling create() twice with the same Builder fails for this reason.
            dialog.setContentView(contentView);
            return dialog;
        }

        private View findView(String idName) {
            // Lookups search only contentView. An id of 0 is never passed to findViewById.
            int id = ResUtil.getId(context, idName);
            return id == 0 ? null : contentView.findViewById(id);
        }

        private void bindButton(final CustomDialog dialog, View button, String text,
                                final DialogInterface.OnClickListener listener, final int which) {
            if (button == null) {
                return;
            }
            if (text != null && !text.isEmpty() && button instanceof TextView) {
                ((TextView) button).setText(text);
            }
            // A button without a listener still closes the dialog
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismiss runs before the listener, so the listener sees a dialog that is
                    // already closing and can safely open another one.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
