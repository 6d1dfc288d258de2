package com.GalriMex.DerivCalcFree;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.GalriMex.CustomViews.ImgMath;
import com.GalriMex.DerivCalcFree.Formula.MTex;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: start screens as the launcher does, draw frames, and read drawn formulas as text. */
final class Screens {
    private Screens() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void saveFn(String strFn) {
        app().getSharedPreferences(MainActivity.PREFS_NAME, 0).edit().putString("strFn", strFn).commit();
    }

    static String savedFn() {
        return app().getSharedPreferences(MainActivity.PREFS_NAME, 0).getString("strFn", null);
    }

    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        frame(main);
        return main;
    }

    /** Draws the window as the device does each frame, then runs the layout that drawing asked for. */
    static void frame(Activity activity) {
        for (int i = 0; i < 2; i++) {
            ShadowLooper.idleMainLooper();
            View decor = activity.getWindow().getDecorView();
            decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                    Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
        }
        ShadowLooper.idleMainLooper();
    }

    /** A finger's tap on the middle of the view, sent to the window as the device sends it. */
    static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            touch(activity.getWindow().getDecorView(), action, x, y, down, SystemClock.uptimeMillis());
        ShadowLooper.idleMainLooper();
    }

    /** One touch event of a gesture that began at downTime, at x, y in the target's coordinates. */
    static void touch(View target, int action, float x, float y, long downTime, long time) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The views of a screen that show the text, such as a key's label. */
    static ArrayList<View> withText(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    /** The rows drawn in a view: each ImgMath as text, each TextView as its text. */
    static List<String> rows(ViewGroup group) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImgMath) rows.add(text(mTex((ImgMath) child)).trim());
            else if (child instanceof TextView) rows.add(((TextView) child).getText().toString());
        }
        return rows;
    }

    /** The main screen's solution for a function saved before start. */
    static List<String> solution(String strFn) {
        saveFn(strFn);
        MainActivity main = startMain();
        return rows(main.findViewById(R.id.vSolOutput));
    }

    static MTex mTex(ImgMath view) {
        try {
            Field field = ImgMath.class.getDeclaredField("mTex");
            field.setAccessible(true);
            return (MTex) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A formula in one line: fractions a/b, powers a^b, roots √a or root[n]a, derivatives (a)'. */
    static String text(Object o) {
        if (o instanceof ArrayList) {
            StringBuilder b = new StringBuilder();
            for (Object e : (ArrayList<?>) o) b.append(text(e));
            return b.toString();
        }
        if (o instanceof Character) {
            char c = (Character) o;
            return c == '*' ? "·" : c == '=' ? " = " : String.valueOf(c);
        }
        if (!(o instanceof MTex)) return String.valueOf(o);
        MTex m = (MTex) o;
        switch (m.type) {
            case MTex.FT_BRACKETS: return "(" + text(m.MF1) + ")";
            case MTex.FT_FRAC: return group(m.MF1) + "/" + group(m.MF2);
            case MTex.FT_EXP: return text(m.MF1) + "^" + group(m.MF2);
            case MTex.FT_ROOT: return (m.MF2 == null ? "√" : "root[" + text(m.MF2) + "]") + group(m.MF1);
            case MTex.FT_DERIV: return "(" + text(m.MF1) + ")'";
            default: return text(m.MF1);
        }
    }

    private static String group(Object o) {
        String t = text(o);
        return o instanceof ArrayList && ((ArrayList<?>) o).size() > 1 ? "(" + t + ")" : t;
    }
}
