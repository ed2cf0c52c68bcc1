/*
 * A TextView that always reports itself focused, so a marquee set in its layout keeps scrolling
 * even when the view has no real focus.
 */
package net.obdefen.myojiCrest;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * フォーカスがなくてもマーキーでスクロールするTextView。
 * マーキーはフォーカスのあるTextViewしか流れないので、常にフォーカスがあるものとして扱う。
 */
public class TextViewMarquee extends TextView
{
    public TextViewMarquee(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean isFocused()
    {
        return true;
    }
}
