package com.GalriMex.CustomViews;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class CFrameLayout extends FrameLayout {

    /**
     * Must be an Activity, because onMeasure casts it to reach the window.
     */
    Context context;

    public CFrameLayout(Context context) {
        super(context);
        this.context = context;
    }

    public CFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
        // This is the height from the last layout pass, so a proposed height below it means the
        // view is being shrunk. On the first pass it is 0, and nothing is hidden.
        int actualHeight = getHeight();

        // Layout is being shrunk (soft keyboard shown): hide the keyboard. The input mode keeps it
        // hidden on later focus changes, and the input method manager closes the one now shown.
        if (actualHeight > proposedheight) {
            ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
