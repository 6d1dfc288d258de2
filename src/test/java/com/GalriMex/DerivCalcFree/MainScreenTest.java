/*
 * Checks what the main screen shows for a saved function. With no function, or one that no longer
 * parses, it shows the hint. Otherwise it shows the drawn function and its derivative rows, cut
 * short for long chains. Other tests follow the ways out of the screen (the message under a
 * shortened solution, the feedback and about menu items, the tap that opens the editor) by reading
 * the intents Robolectric recorded. The last test drives the solution's HVScrollView with raw
 * touch events and checks that drag and fling stay within its content.
 */
package com.GalriMex.DerivCalcFree;

import static com.GalriMex.DerivCalcFree.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.GalriMex.CustomViews.HVScrollView;
import com.GalriMex.CustomViews.ImgMath;
import com.GalriMex.DerivCalcFree.FracNum.MathCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startsWithTheHintWhenNoFunctionIsSaved() {
        MainActivity main = startMain();
        // Starting the screen is expected to set up MathCore.textPaint and MApp.strVer, whose
        // value under this test package is 1.0.
        assertNotNull(MathCore.textPaint);
        assertEquals("1.0", MApp.strVer);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvFnHint).getVisibility());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.vFn)).getChildCount());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.vSolOutput)).getChildCount());
    }

    @Test
    public void drawsTheSavedFunctionAndAShortChainWhole() {
        saveFn("sin(x)");
        MainActivity main = startMain();
        ViewGroup vFn = main.findViewById(R.id.vFn);
        assertEquals("sin(x)", text(mTex((ImgMath) vFn.getChildAt(0))));
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.tvFnHint).getVisibility());
        // A one-step chain is shown whole: the header row and the result, with no "..." and no
        // message.
        assertEquals(Arrays.asList("f '(x) = (sin(x))' =", "cos(x)"), rows(main.findViewById(R.id.vSolOutput)));
    }

    @Test
    public void shortensALongChainToFirstEllipsisLastAndTheMessage() {
        // A longer chain keeps its first row, "...", its last row, then the message.
        assertEquals(Arrays.asList("f '(x) = (x^2+sin(x))' =", "...", "2·x+cos(x)", app().getString(R.string.strSolMess)),
                solution("x^2+sin(x)"));
    }

    @Test
    public void aFunctionThatNoLongerParsesShowsTheHint() {
        // The unclosed bracket makes the saved text fail to parse, which is treated the same as
        // nothing saved.
        saveFn("sin(x");
        MainActivity main = startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvFnHint).getVisibility());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.vSolOutput)).getChildCount());
    }

    private static TextView message(MainActivity main) {
        ViewGroup sol = main.findViewById(R.id.vSolOutput);
        // The message is the solution's last child.
        return (TextView) sol.getChildAt(sol.getChildCount() - 1);
    }

    @Test
    public void theMessageOpensTheStorePage() {
        saveFn("x^2+sin(x)");
        MainActivity main = startMain();
        message(main).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Robolectric by default lets any intent start, so the store intent is recorded as it is.
        assertEquals("market://details?id=com.GalriMex.DerivCalc", store.getDataString());
    }

    @Test
    public void theMessageFallsBackToTheWebPageWithoutAStoreApp() {
        saveFn("x^2+sin(x)");
        MainActivity main = startMain();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.GalriMex.DerivCalc"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web intent gets a handler. With checkActivities(true), Robolectric throws
        // ActivityNotFoundException for intents nothing resolves, so the store intent fails and
        // the screen is expected to fall back to the web page.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(main.getApplication()).checkActivities(true);
        message(main).performClick();
        assertEquals(web.getDataString(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedbackSendsAnEmailWithTheVersionOrToastsWithoutAnApp() {
        MainActivity main = startMain();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_email));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(app().getString(R.string.email_subject, "1.0"), email.getStringExtra(Intent.EXTRA_SUBJECT));

        // With activity checks on and no mail handler registered, the chooser cannot start, and a
        // toast is expected instead.
        shadowOf(main.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.menu_email);
        assertEquals(app().getString(R.string.strNoEmailClients), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheTextAndTheVersion() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The about screen is built from the very intent the menu started.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        assertEquals(app().getString(R.string.about_ver, "1.0"),
                ((TextView) about.findViewById(R.id.textView1)).getText().toString());
        assertFalse(withText(about, app().getString(R.string.about_text)).isEmpty());
    }

    @Test
    public void tappingTheFunctionOpensTheEditorWithIt() {
        saveFn("x^2+1");
        MainActivity main = startMain();
        tap(main, main.findViewById(R.id.vFnParent));
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(FnActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the saved function in the strFn extra.
        assertEquals("x^2+1", editor.getStringExtra("strFn"));
    }

    @Test
    public void aWideSolutionScrollsByDragAndFlingWithinItsContent() {
        // Fourteen terms make the solution wider than the view, so there is room to scroll
        // horizontally.
        saveFn("x+sin(x)+cos(x)+tg(x)+ctg(x)+ln(x)+sh(x)+ch(x)+th(x)+cth(x)+arctg(x)+arcctg(x)+arcsin(x)+arccos(x)");
        MainActivity main = startMain();
        HVScrollView sol = main.findViewById(R.id.vSolOutput);
        // The largest scroll is the children's right edge plus right padding minus the view's
        // width.
        int maxX = sol.getChildsRight() + sol.getPaddingRight() - sol.getWidth();
        assertTrue("content wider than the view", maxX > 0);

        long t = SystemClock.uptimeMillis();
        touch(sol, MotionEvent.ACTION_DOWN, 200, 20, t, t);
        touch(sol, MotionEvent.ACTION_MOVE, 150, 20, t, t + 10);
        // A drag from x 200 to 150 moves the content 50 px, so the scroll follows the finger
        // exactly.
        assertEquals(50, sol.getScrollX());
        touch(sol, MotionEvent.ACTION_MOVE, -5000, 20, t, t + 1000);
        // Dragging far past either end clamps the scroll to maxX or to 0.
        assertEquals(maxX, sol.getScrollX());
        touch(sol, MotionEvent.ACTION_MOVE, 5000, 20, t, t + 2000);
        assertEquals(0, sol.getScrollX());
        touch(sol, MotionEvent.ACTION_UP, 5000, 20, t, t + 3000);

        t = SystemClock.uptimeMillis();
        touch(sol, MotionEvent.ACTION_DOWN, 290, 20, t, t);
        // Five moves of 10 px, each 5 ms apart, make a 50 px swipe in 25 ms. That is about 2000
        // px/s to the left, fast enough that the release starts a fling.
        for (int i = 1; i <= 5; i++) touch(sol, MotionEvent.ACTION_MOVE, 290 - 10 * i, 20, t, t + 5 * i);
        touch(sol, MotionEvent.ACTION_UP, 240, 20, t, t + 25);
        assertFalse("a quick swipe flings", sol.scroller.isFinished());
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            // No frames are drawn here, so computeScroll is called by hand each 20 ms step to
            // advance the fling. The scroll must stay within 0 to maxX at every step.
            sol.computeScroll();
            assertTrue(sol.getScrollX() >= 0 && sol.getScrollX() <= maxX);
        }
        // After two simulated seconds the fling is expected to have stopped at the right edge.
        assertEquals(maxX, sol.getScrollX());
    }
}
