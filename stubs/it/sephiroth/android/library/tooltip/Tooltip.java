// Stands in for the tooltip library it.sephiroth.android.library.tooltip (not served): a small
// popup with a text by an anchor view, closed by a tap on it or outside it.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {

    /**
     * Where the tooltip stands: above the anchor, below it, or over its middle.
     */
    public enum Gravity {
        /**
         * The library's Gravity also has LEFT and RIGHT; this stub offers only these three.
         */
        TOP, BOTTOM, CENTER
    }

    /**
     * The tooltips on screen, by id.
     */
    private static final SparseArray<PopupWindow> showing = new SparseArray<>();

    private Tooltip() {
    }

    public static final class Builder {
        private final int id;
        private View anchor;
        private Gravity gravity = Gravity.BOTTOM;
        private CharSequence text;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public interface TooltipView {
        void show();

        void hide();
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipPopup(context, builder);
    }

    /**
     * Closes the tooltip with this id; false when none is showing.
     */
    public static boolean remove(Context context, int id) {
        PopupWindow popup = showing.get(id);
        if (popup == null)
            return false;
        showing.remove(id);
        popup.dismiss();
        return true;
    }

    private static final class TooltipPopup implements TooltipView {
        private final Context context;
        private final Builder builder;
        private final PopupWindow popup;
        private final TextView textView;

        private final View.OnAttachStateChangeListener anchorListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                hide();
            }
        };

        TooltipPopup(Context context, Builder builder) {
            this.context = context;
            this.builder = builder;

            textView = new TextView(context);
            textView.setText(builder.text);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setBackgroundColor(0xE6323232);
            int padding = dp(8);
            textView.setPadding(padding, padding, padding, padding);
            textView.setMaxWidth(dp(240));
            textView.setOnClickListener(v -> hide());

            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setOutsideTouchable(true);
            popup.setFocusable(false);
            popup.setOnDismissListener(() -> {
                if (showing.get(builder.id) == popup)
                    showing.remove(builder.id);
                builder.anchor.removeOnAttachStateChangeListener(anchorListener);
            });
        }

        /**
         * Replaces a tooltip of the same id. The popup opens once the anchor is laid out in a
         * window.
         */
        @Override
        public void show() {
            remove(context, builder.id);
            showing.put(builder.id, popup);
            final View anchor = builder.anchor;
            anchor.addOnAttachStateChangeListener(anchorListener);
            anchor.post(() -> {
                if (showing.get(builder.id) != popup || anchor.getWindowToken() == null)
                    return;

                textView.measure(View.MeasureSpec.makeMeasureSpec(dp(240), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int width = textView.getMeasuredWidth();
                int height = textView.getMeasuredHeight();

                int xOffset = (anchor.getWidth() - width) / 2;
                int yOffset;
                switch (builder.gravity) {
                    case TOP:
                        yOffset = -(anchor.getHeight() + height);
                        break;
                    case CENTER:
                        yOffset = -(anchor.getHeight() + height) / 2;
                        break;
                    default:
                        yOffset = 0;
                        break;
                }
                popup.showAsDropDown(anchor, xOffset, yOffset);
            });
        }

        @Override
        public void hide() {
            if (showing.get(builder.id) == popup)
                showing.remove(builder.id);
            popup.dismiss();
        }

        private int dp(int value) {
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    context.getResources().getDisplayMetrics()));
        }
    }
}
