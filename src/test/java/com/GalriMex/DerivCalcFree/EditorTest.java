/*
 * Drives the function editor, FnActivity, under Robolectric as a user would. Keys are found by tag
 * or label and clicked, and the main looper's clock is advanced by hand so that delayed work can
 * run. The tests then read back the text field, the preview, the error text and the OK button.
 * Several tests also hand the editor's result back to a MainActivity controller, to check that OK
 * saves and draws the function while Cancel leaves the saved one as it was.
 */
package com.GalriMex.DerivCalcFree;

import static com.GalriMex.DerivCalcFree.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.GalriMex.CustomViews.ImgMath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric runs each test on a simulated main looper, so anything posted with a delay runs only
 * when pause or another looper idle moves the clock past it.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    private static FnActivity open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and accept clicks once this returns.
        return Robolectric.buildActivity(FnActivity.class, intent).setup().get();
    }

    private static FnActivity open() {
        return open(new Intent(app(), FnActivity.class));
    }

    /** Taps the key that types the tag, or the one labelled with it. */
    private static void press(FnActivity editor, String key) {
        // A key's tag is the text it types, so tags are tried first. Only keys without a matching
        // tag, such as OK and Cancel, are found by their visible label, and get(0) throws if no
        // view shows that label.
        View root = editor.getWindow().getDecorView();
        View button = root.findViewWithTag(key);
        if (button == null) button = withText(editor, key).get(0);
        // performClick returns false when no click listener ran, so a key that does nothing fails
        // here with its own name as the message.
        assertTrue(key, button.performClick());
    }

    private static String typed(FnActivity editor) {
        return ((EditText) editor.findViewById(R.id.et_Fn)).getText().toString();
    }

    private static void pause(long ms) {
        // Moves the simulated clock forward by ms and runs each main-looper task that falls due in
        // that span, which is what lets the delayed preview and the Del repeat happen.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static FnActivity type(FnActivity editor, String... keys) {
        // Keys are pressed in order, and each one acts at the caret the previous key left.
        for (String key : keys) press(editor, key);
        return editor;
    }

    private static FnActivity type(String... keys) {
        return type(open(), keys);
    }

    @Test
    public void keysTypeTheirTagsAtTheCaret() {
        // The sin() key inserts its tag with the caret before ")", so the following x lands
        // inside: x^2+sin(x) with the caret still before the closing bracket. Fn and 123 only
        // switch panels and type nothing.
        FnActivity editor = type("x", "^", "2", "+", "Fn", "sin()", "x");
        assertEquals("x^2+sin(x)", typed(editor));
        // The root[]( key inserts its tag at that caret with the caret between the square
        // brackets, so 123 switches back to digits and 3 fills the index: x^2+sin(x + root[3]( + )
        // gives x^2+sin(xroot[3]().
        type(editor, "root[](", "123", "3");
        assertEquals("x^2+sin(xroot[3]()", typed(editor));

        // The editor opens with ln(x)*x^2, yet the result is only +1, so the test expects the
        // first keys to replace the opened text whole instead of adding to it.
        editor = type(open(new Intent().putExtra("strFn", "ln(x)*x^2")), "+", "1");
        assertEquals("+1", typed(editor));
    }

    @Test
    public void afterThePauseThePreviewDrawsAndOkIsEnabled() {
        FnActivity editor = type("x", "^", "2", "+", "Fn", "sin()", "x");
        View ok = editor.findViewById(R.id.btnOk);
        ViewGroup preview = editor.findViewById(R.id.vFnPreView);
        // The preview and OK are expected after more than 500 ms and no more than 600 ms of quiet
        // following the last key.
        pause(500);
        assertFalse(ok.isEnabled());
        pause(100);
        assertTrue(ok.isEnabled());
        // The preview's first child is the parsed formula, compared as one-line text through
        // Screens.text.
        assertEquals("x^2+sin(x)", text(mTex((ImgMath) preview.getChildAt(0))));
        assertNotEquals(View.VISIBLE, editor.findViewById(R.id.tvError).getVisibility());
    }

    @Test
    public void textThatDoesNotParseShowsItsErrorAndLeavesOkDisabled() {
        // One case has a character with no key ($) and one has unbalanced brackets. Each case
        // opens a new editor so the first one's error cannot carry over.
        for (String[] keys : new String[][] {{"x", "$"}, {"(", "(", "x"}}) {
            FnActivity editor = open();
            EditText et = editor.findViewById(R.id.et_Fn);
            // Appending straight to the EditText bypasses the keys, which is the only way to enter
            // a character like $ that no key types.
            for (String key : keys) et.append(key);
            pause(600);
            TextView error = editor.findViewById(R.id.tvError);
            assertEquals(View.VISIBLE, error.getVisibility());
            // The $ case expects the symbol message naming that character, and the other case
            // expects the brackets message.
            assertEquals(keys[1].equals("$") ? app().getString(R.string.strErrSymbol, '$')
                    : app().getString(R.string.strErrBrackets), error.getText().toString());
            assertFalse(editor.findViewById(R.id.btnOk).isEnabled());
            // A failed parse leaves the preview with no children as well as keeping OK disabled.
            assertEquals(0, ((ViewGroup) editor.findViewById(R.id.vFnPreView)).getChildCount());
        }
    }

    @Test
    public void delDeletesOnceOnAClickAndRepeatsWhileHeld() {
        FnActivity editor = open(new Intent().putExtra("strFn", "x^2+sin(x)"));
        EditText et = editor.findViewById(R.id.et_Fn);
        // Puts the caret at the end so that each deletion removes the last character.
        et.setSelection(et.length());
        View del = editor.findViewById(R.id.btn_Del);
        del.performClick();
        assertEquals("x^2+sin(x", typed(editor));

        // Event times come from the same uptime clock the looper advances, so the repeat timing
        // below lines up with pause.
        long down = SystemClock.uptimeMillis();
        touch(del, MotionEvent.ACTION_DOWN, 5, 5, down, down);
        pause(450);
        // 450 ms into the hold nothing more is gone, so holding Del deletes nothing at once and
        // the repeat starts later.
        assertEquals("x^2+sin(x", typed(editor));
        pause(250);
        // By 700 ms three characters, n, ( and x, have gone.
        assertEquals("x^2+si", typed(editor));
        touch(del, MotionEvent.ACTION_UP, 5, 5, down, SystemClock.uptimeMillis());
        pause(1000);
        // Between the release and the end of the second's pause exactly one more character, i,
        // goes, and no repeat follows.
        assertEquals("x^2+s", typed(editor));

        down = SystemClock.uptimeMillis();
        touch(del, MotionEvent.ACTION_DOWN, 5, 5, down, down);
        // A gesture cancelled 10 ms after touch-down deletes nothing and leaves no repeat running.
        touch(del, MotionEvent.ACTION_CANCEL, 5, 5, down, down + 10);
        pause(1000);
        assertEquals("x^2+s", typed(editor));
    }

    @Test
    public void fnAnd123SwitchThePanels() {
        FnActivity editor = open();
        int[] digits = {R.id.ll_123_1, R.id.ll_123_2};
        int[] functions = {R.id.ll_Fn_1, R.id.ll_Fn_2, R.id.ll_Fn_3};
        press(editor, "Fn");
        // Fn hides both digit rows and shows all three function rows, and 123 reverses that.
        for (int id : digits) assertEquals(View.GONE, editor.findViewById(id).getVisibility());
        for (int id : functions) assertEquals(View.VISIBLE, editor.findViewById(id).getVisibility());
        press(editor, "123");
        for (int id : digits) assertEquals(View.VISIBLE, editor.findViewById(id).getVisibility());
        for (int id : functions) assertEquals(View.GONE, editor.findViewById(id).getVisibility());
    }

    /** The main screen comes back with the editor's result, as Android returns to it. */
    private static void backFromEditor(ActivityController<MainActivity> controller, Intent request, FnActivity editor) {
        // Robolectric does not pass results between activities by itself. The editor's result code
        // and intent are therefore given to the main activity by hand, restart and resume replay
        // the return, and frame lets layout and drawing run so the drawn views can be read.
        shadowOf(controller.get()).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        controller.restart().resume();
        frame(controller.get());
    }

    @Test
    public void okBringsTheFunctionToTheMainScreenWhichSavesAndDrawsIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        tap(main, main.findViewById(R.id.tvFnHint));
        // Tapping the hint starts the editor for a result. Its intent is kept both to open the
        // editor and to route the result back.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Pausing and stopping match what the main screen goes through while the editor covers it.
        controller.pause().stop();

        FnActivity editor = type(open(request), "x", "^", "2", "+", "Fn", "sin()", "x");
        // OK is disabled until the preview appears, so the quiet period must pass before OK is
        // pressed.
        pause(600);
        press(editor, app().getString(R.string.strOk));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        backFromEditor(controller, request, editor);
        assertEquals("x^2+sin(x)", savedFn());
        assertEquals("x^2+sin(x)", text(mTex((ImgMath) ((ViewGroup) main.findViewById(R.id.vFn)).getChildAt(0))));
        // This chain is shortened to first row, "...", last row and message, so row 2 holds the
        // final derivative.
        assertEquals("2·x+cos(x)", rows(main.findViewById(R.id.vSolOutput)).get(2));
    }

    @Test
    public void cancelLeavesTheFunctionAsItWas() {
        saveFn("x+1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // tap aims at a view's on-screen position and size, which exist only after layout and a
        // drawn frame.
        frame(main);
        tap(main, main.findViewById(R.id.vFnParent));
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        controller.pause().stop();

        FnActivity editor = open(request);
        assertEquals("x+1", typed(editor));
        press(editor, "x");
        press(editor, app().getString(R.string.strCancel));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());

        backFromEditor(controller, request, editor);
        // The saved function is read only after the main screen has left the foreground again.
        controller.pause().stop();
        assertEquals("x+1", savedFn());
        // A two-row solution: the derivative header and 1.
        assertEquals(Arrays.asList("f '(x) = (x+1)' =", "1"), rows(main.findViewById(R.id.vSolOutput)));
    }

    @Test
    public void theMenuOpensHelpFeedbackAndAbout() {
        FnActivity editor = open();
        shadowOf(editor).clickMenuItem(R.id.menu_help);
        // getNextStartedActivity consumes the recorded intent, so each check reads only what its
        // own menu click started.
        assertEquals(HelpActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        shadowOf(editor).clickMenuItem(R.id.menu_email);
        // Feedback starts a chooser, and the e-mail intent inside it carries the version in its
        // subject.
        Intent email = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app().getString(R.string.email_subject, "1.0"), email.getStringExtra(Intent.EXTRA_SUBJECT));
        shadowOf(editor).clickMenuItem(R.id.menu_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpDrawsEachFunctionFromItsLayoutAttribute() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertFalse(withText(help, app().getString(R.string.help_title)).isEmpty());
        java.util.List<String> drawn = new java.util.ArrayList<>();
        collect(help.getWindow().getDecorView(), drawn);
        // Seventeen formulas in the order their views appear in the layout.
        assertEquals(Arrays.asList("2·x^3+(sin(x))/x", "sin(x)", "cos(x)", "tg(x)", "ctg(x)", "arcsin(x)", "arccos(x)",
                "arctg(x)", "arcctg(x)", "√x", "root[3]x", "ln(x)", "e^x", "sh(x)", "ch(x)", "th(x)", "cth(x)"), drawn);
    }

    /**
     * Walks the view tree depth first, parent before children, so formulas are collected in layout
     * order.
     */
    private static void collect(View view, java.util.List<String> drawn) {
        if (view instanceof ImgMath) drawn.add(text(mTex((ImgMath) view)));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), drawn);
    }

    @Test
    public void theEditorKeepsTheSoftKeyboardHiddenWhenItsLayoutShrinks() {
        FnActivity editor = open();
        View root = editor.findViewById(android.R.id.content);
        View layout = ((ViewGroup) root).getChildAt(0);
        int mode = editor.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE;
        // At start the editor does not force the soft keyboard hidden.
        assertNotEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN, mode);
        InputMethodManager keyboard = (InputMethodManager) editor.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(editor.findViewById(R.id.et_Fn), 0);
        // Measuring the layout 100 px shorter plays the shrink a shown keyboard causes. Afterwards
        // the editor is expected to have switched to always-hidden and the keyboard to be gone.
        layout.measure(View.MeasureSpec.makeMeasureSpec(layout.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(layout.getHeight() - 100, View.MeasureSpec.EXACTLY));
        mode = editor.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE;
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN, mode);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
