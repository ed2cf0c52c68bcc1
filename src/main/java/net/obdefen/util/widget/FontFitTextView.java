/*
 * Shrinks the text until it fits on one line within the view's width, starting from the size set
 * in the layout. A text change and a width change both call refitText. refitText measures with a
 * copy of the view's paint, so trying sizes does not change the view. It lowers the size 1 px at a
 * time until the text fits or MIN_TEXT_SIZE is reached.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 文字列が一行で幅に収まるまで文字サイズを小さくするTextView
 */
public class FontFitTextView extends TextView
{
    /** これより小さくはしない文字サイズ(px) */
    private static final float MIN_TEXT_SIZE = 8f;

    /** レイアウトで指定された文字サイズ。縮める前の大きさ */
    private final float maxTextSize;

    public FontFitTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Read once here, so every refit starts again from the layout size, and text can grow back
        // after it gets shorter.
        maxTextSize = getTextSize();
    }

    /**
     * 幅に収まる文字サイズを探して設定する
     */
    private void refitText(String text, int viewWidth)
    {
        int targetWidth = viewWidth - getPaddingLeft() - getPaddingRight();
        // Before the first layout the width is 0, so the size is left alone until onSizeChanged
        // supplies a real width.
        if (targetWidth <= 0)
        {
            return;
        }
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        while (size > MIN_TEXT_SIZE && paint.measureText(text) > targetWidth)
        {
            // For example, from 40 px, text measuring 300 px against a 250 px target steps down
            // one size at a time until it measures at most 250, or stops at 8.
            size -= 1f;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The TextView constructor can set text before maxTextSize is assigned, but the width is
        // then still 0, so refitText returns early.
        refitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw)
        {
            refitText(getText().toString(), w);
        }
    }
}
