/*
 * Stand-in for the material dialog library, under the short names the app calls: the builder f.d
 * and the button callback f.e are handed on to android.app.AlertDialog. Title, message, icon, list
 * items and the two buttons work as the app sets them; colours and typefaces are applied where
 * AlertDialog lets them (title, message, buttons, background).
 */
package b.a.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class f {

    private final d builder;
    private AlertDialog dialog;

    private f(d builder) {
        this.builder = builder;
    }

    public void show() {
        dialog.show();
        if (builder.backgroundColor != 0) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(builder.backgroundColor));
        }
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            style(message, builder.contentColor, builder.regularFont);
        }
        style(dialog.getButton(DialogInterface.BUTTON_POSITIVE), builder.positiveColor, builder.mediumFont);
        style(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), builder.negativeColor, builder.mediumFont);
    }

    private static void style(TextView view, int color, Typeface typeface) {
        if (view == null) {
            return;
        }
        if (color != 0) {
            view.setTextColor(color);
        }
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }

    /** Button callback: d for the positive button, b for the negative one. */
    public static abstract class e {

        public void d(f dialog) {
        }

        public void b(f dialog) {
        }
    }

    /** Told which list item was picked. */
    public interface ListCallback {

        void onSelection(f dialog, View itemView, int which, CharSequence text);
    }

    public static class d {

        private final Context context;
        private int backgroundColor, titleColor, contentColor, positiveColor, negativeColor;
        private int titleRes, contentRes, iconRes, itemsRes, positiveRes, negativeRes;
        private boolean cancelable = true, canceledOnTouchOutside = true;
        private Typeface mediumFont, regularFont;
        private e callback;
        private ListCallback listCallback;

        public d(Context context) {
            this.context = context;
        }

        /** Background colour. */
        public d a(int color) {
            backgroundColor = color;
            return this;
        }

        /** Message text. */
        public d b(int res) {
            contentRes = res;
            return this;
        }

        /** Message colour. */
        public d c(int color) {
            contentColor = color;
            return this;
        }

        /** Icon. */
        public d d(int res) {
            iconRes = res;
            return this;
        }

        /** List items, from a string array. */
        public d e(int res) {
            itemsRes = res;
            return this;
        }

        /** Negative button colour. */
        public d f(int color) {
            negativeColor = color;
            return this;
        }

        /** Negative button text. */
        public d g(int res) {
            negativeRes = res;
            return this;
        }

        /** Positive button colour. */
        public d h(int color) {
            positiveColor = color;
            return this;
        }

        /** Positive button text. */
        public d i(int res) {
            positiveRes = res;
            return this;
        }

        /** Title text. */
        public d j(int res) {
            titleRes = res;
            return this;
        }

        /** Title colour. */
        public d k(int color) {
            titleColor = color;
            return this;
        }

        /** Whether a touch outside closes the dialog. */
        public d a(boolean value) {
            canceledOnTouchOutside = value;
            return this;
        }

        /** Whether the back key closes the dialog. */
        public d b(boolean value) {
            cancelable = value;
            return this;
        }

        /** Typefaces: medium for the title and buttons, regular for the message. */
        public d a(Typeface medium, Typeface regular) {
            mediumFont = medium;
            regularFont = regular;
            return this;
        }

        public d a(e callback) {
            this.callback = callback;
            return this;
        }

        public d a(ListCallback callback) {
            listCallback = callback;
            return this;
        }

        /** Builds the dialog. */
        public f a() {
            final f result = new f(this);
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            if (titleRes != 0) {
                SpannableString title = new SpannableString(context.getText(titleRes));
                if (titleColor != 0) {
                    title.setSpan(new ForegroundColorSpan(titleColor), 0, title.length(), 0);
                }
                if (mediumFont != null) {
                    title.setSpan(new TypefaceSpan(mediumFont), 0, title.length(), 0);
                }
                alert.setTitle(title);
            }
            if (iconRes != 0) {
                alert.setIcon(iconRes);
            }
            if (contentRes != 0) {
                alert.setMessage(contentRes);
            }
            if (itemsRes != 0) {
                final CharSequence[] items = context.getResources().getTextArray(itemsRes);
                alert.setItems(items, (dialog, which) -> {
                    if (listCallback != null) {
                        ListView list = result.dialog.getListView();
                        listCallback.onSelection(result, list.getChildAt(which - list.getFirstVisiblePosition()),
                                which, items[which]);
                    }
                });
            }
            DialogInterface.OnClickListener buttons = (dialog, which) -> {
                if (callback != null && which == DialogInterface.BUTTON_POSITIVE) {
                    callback.d(result);
                } else if (callback != null) {
                    callback.b(result);
                }
            };
            if (positiveRes != 0) {
                alert.setPositiveButton(positiveRes, buttons);
            }
            if (negativeRes != 0) {
                alert.setNegativeButton(negativeRes, buttons);
            }
            alert.setCancelable(cancelable);
            result.dialog = alert.create();
            if (cancelable) {
                result.dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            }
            return result;
        }
    }
}
