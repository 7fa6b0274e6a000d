/*
 * Turns inline image tags in any text given to this view into image spans, drawn from drawables
 * that share the tag's name. setText routes every value through buildText. buildText measures the
 * whole text to get a height, then addImageSpans scans for tags and calls createImageSpan for each
 * one that names a real drawable. createImageSpan sizes the image from that height.
 */
package in.fortytwo42.iam.custom;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextViewWithImages extends AppCompatTextView {

    /**
     * A single factory is shared by all instances, and each setText call gets a new Spannable from
     * it.
     */
    private static final Spannable.Factory factory = Spannable.Factory.getInstance();

    public TextViewWithImages(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Replaces every [img src=name/] tag with an image span of the named drawable.
    private static void addImageSpans(Context context, Spannable spannable, int textHeight) {
        // The \Q…\E blocks match the brackets and slash literally. Group 1 is a lazy run of one or
        // more letters, digits or underscores, so a name with any other character is never
        // matched.
        final Pattern pattern = Pattern.compile("\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E");
        final Matcher matcher = pattern.matcher(spannable);
        while (matcher.find()) {
            boolean allowSpan = true;
            // Image spans that lie wholly inside the tag are removed first, so the new span does
            // not stack on an old one. A span that reaches past either end of the tag blocks the
            // new span, and the loop stops at the first such span.
            ImageSpan[] spans = spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class);
            for (ImageSpan span : spans) {
                if ((spannable.getSpanStart(span) >= matcher.start())
                    && (spannable.getSpanEnd(span) <= matcher.end())) {
                    spannable.removeSpan(span);
                } else {
                    allowSpan = false;
                    break;
                }
            }

            final String resName = spannable.subSequence(matcher.start(1), matcher.end(1)).toString().trim();
            final int resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());

            // A name matching no drawable (id 0) leaves the tag as plain text.
            if (allowSpan && resId != 0) {
                final ImageSpan span = createImageSpan(context, resId, textHeight);
                spannable.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static Spannable buildText(Context context, CharSequence source) {
        final Spannable spannable = factory.newSpannable(source);
        final Rect bounds = new Rect();
        final Paint textPaint = new Paint();
        // The height comes from a new Paint at its default text size, not this view's paint. Empty
        // text yields a zero-height rect, and createImageSpan then falls back to the drawable's
        // intrinsic height.
        textPaint.getTextBounds(source.toString(), 0, source.length(), bounds);
        addImageSpans(context, spannable, bounds.height());
        return spannable;
    }

    private static ImageSpan createImageSpan(Context context, int resId, int textHeight) {
        final Drawable drawable = context.getResources().getDrawable(resId);
        // mutate() detaches this drawable's state from other drawables loaded from the same
        // resource.
        drawable.mutate();

        final int intrinsicDrawableHeight = drawable.getIntrinsicHeight();
        // The height is the larger of 2.5 × textHeight and the intrinsic height. For example,
        // textHeight 20 gives 50, which beats an intrinsic 40. The width is the intrinsic width ×
        // 1.1, e.g. 40 gives 44, and it does not scale with the height.
        final int newDrawableHeight = (int) Math.round(textHeight * 2.5);

        int height = (newDrawableHeight > intrinsicDrawableHeight) ? newDrawableHeight : intrinsicDrawableHeight;
        int width = (int) Math.round(drawable.getIntrinsicWidth() * 1.1);

        drawable.setBounds(0, 0, width, height);

        return new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Every setText passes through buildText, and the buffer type is always SPANNABLE whatever
        // the caller passed. Null text is taken as empty, as a plain TextView takes it.
        super.setText(buildText(getContext(), text == null ? "" : text), BufferType.SPANNABLE);
    }
}
