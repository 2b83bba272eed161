package com.callalio.puzzlerpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {
    /**
     * Screen rectangle passed to every dialog; the picker test reads it back as left margin 10,
     * top margin 20, width 200 and height 40, so its order is x, y, width, height.
     */
    private static final int[] RECT = {10, 20, 200, 40};

    /**
     * Clears the static helper before launching so the first dialog builds it against this
     * activity; the recreation check in the first test calls Game.launch directly to keep the old
     * helper.
     */
    private static Main launch() {
        GZEditTextUtils.mInstance = null; // a fresh process has no text field helper yet
        return Game.launch();
    }

    /**
     * Keeps log order, so assertions can compare exact call sequences for one kind of call.
     */
    private static List<String> calls(String prefix) {
        return Game.engineCalls().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void textFieldTakesPresetAndEditsAndCommitsOnEnter() {
        Main main = launch();
        InputMethodManager imm = main.getSystemService(InputMethodManager.class);
        // Clears the fullscreen flag so the last assertion proves that committing sets it again.
        main.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Mode 7 with a maximum length of 12, as the length filter check below confirms.
        main.renderer.showTextViewDialog("Bob", null, null, RECT, 7, 12);
        // A condition that is already true makes waitFor idle the main looper exactly once,
        // running the view work the renderer posted.
        Game.waitFor(() -> true);
        EditText e = main.findViewById(R.id.textField);
        assertSame(main.findViewById(R.id.root), e.getParent());
        assertEquals(0x80021, e.getInputType()); // text, email address, no suggestions
        assertEquals(12, ((InputFilter.LengthFilter) e.getFilters()[0]).getMax());
        assertEquals("Bob", e.getText().toString());
        assertTrue(e.hasFocus() && shadowOf(imm).isSoftInputVisible());
        // Fifteen characters are set, but the length filter cuts them to 12, so every reported
        // value is "Bobby the Br".
        e.setText("Bobby the Brave");
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Game.waitFor(() -> e.getVisibility() == View.GONE);
        // Validation must run exactly once for this value, and the change notification must carry
        // the same cut text.
        assertEquals(List.of("validateTextFieldValue(Bobby the Br)"), calls("validateTextFieldValue(Bobby"));
        assertEquals("textFieldValueDidChange(Bobby the Br)", calls("textFieldValueDidChange").get(0));
        // Committing must also hide the soft keyboard and report keyboardDidHide to the engine.
        assertFalse(calls("keyboardDidHide").isEmpty() || shadowOf(imm).isSoftInputVisible());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // a recreated activity brings a new field: the helper's listeners follow it
        Main again = Game.launch();
        again.renderer.showTextViewDialog("Ann", null, null, RECT, 7, 12);
        Game.waitFor(() -> true);
        EditText f = again.findViewById(R.id.textField);
        // Clearing the log makes get(0) below refer to this second commit and not to the first
        // one.
        ShadowLog.clear();
        f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Game.waitFor(() -> f.getVisibility() == View.GONE);
        assertEquals("textFieldValueDidChange(Ann)", calls("textFieldValueDidChange").get(0));
    }

    @Test
    public void everyModeSetsItsKeyboardAndDoneBackFocusLossAndHideCommit() {
        Main main = launch();
        Renderer r = main.renderer;
        // Each pair is a dialog mode and the input type the reused field must have after that
        // show; mode 1 is last, so its settings remain for the checks that follow.
        int[][] modes = {{2, 0x3002}, {3, 0x80011}, {4, 2}, {5, 0x3002}, {6, 3}, {7, 0x80021}, {8, 0x80001},
                {9, 0x80041}, {1, 0x80001}};
        for (int[] m : modes) {
            r.showTextViewDialog("", null, null, RECT, m[0], 5);
            Game.waitFor(() -> true);
            EditText e = main.findViewById(R.id.textField);
            assertEquals("mode " + m[0], m[1], e.getInputType());
            // Only mode 1 allows three lines; every other mode is single-line.
            assertEquals(m[0] == 1 ? 3 : 1, e.getMaxLines());
        }
        EditText e = main.findViewById(R.id.textField);
        assertEquals(EditorInfo.IME_ACTION_DONE, e.getImeOptions());
        // Hiding from the engine side counts as a keyboard hide too.
        r.hideTextDialog();
        Game.waitFor(() -> e.getVisibility() == View.GONE);
        assertFalse(calls("keyboardDidHide").isEmpty());
        // Three user-side ways to end editing: the Done action, the Back key and losing focus;
        // each must commit the current value.
        Runnable[] commits = {() -> e.onEditorAction(EditorInfo.IME_ACTION_DONE),
                () -> e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)), e::clearFocus};
        for (int i = 0; i < commits.length; i++) {
            // Presets t0, t1 and t2 let each commit's reported value show which round it came
            // from.
            r.showTextViewDialog("t" + i, null, null, RECT, 8, 5);
            // Waits on visibility rather than idling once, since the previous round left the field
            // GONE.
            Game.waitFor(() -> e.getVisibility() == View.VISIBLE);
            ShadowLog.clear();
            commits[i].run();
            Game.waitFor(() -> e.getVisibility() == View.GONE);
            assertEquals("textFieldValueDidChange(t" + i + ")", calls("textFieldValueDidChange").get(0));
        }
    }

    @Test
    public void pickerOpensAtTheRectAndReportsTheFirstSelectionOnce() {
        // Makes Robolectric's Spinner deliver selection callbacks as a real one would; the
        // property is cleared at the end of the test.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Main main = launch();
        // Starts at index 1 of three items; the popup list must be open as soon as this returns.
        main.renderer.showPickerDialog(new String[] {"a", "b", "c"}, 1, "OK", RECT);
        assertTrue(shadowOf(main.getApplication()).getLatestListPopupWindow().isShowing());
        Game.awaitCall("textPickerValueDidChange");
        Spinner s = main.findViewById(R.id.textPicker);
        assertSame(main.findViewById(R.id.root), s.getParent());
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) s.getLayoutParams();
        // The spinner is placed with margins and size taken straight from RECT.
        assertEquals(List.of(10, 20, 200, 40), List.of(p.leftMargin, p.topMargin, p.width, p.height));
        s.setSelection(2);
        Game.awaitCall("textPickerValueDidChange(2");
        // Index 5 is past the end of a two-item list, and the picker is expected to report index 0
        // instead.
        main.renderer.showPickerDialog(new String[] {"x", "y"}, 5, "OK", RECT);
        Game.awaitCall("textPickerValueDidChange(0");
        // The second list reuses the same spinner rather than adding a new one.
        assertSame(s, main.findViewById(R.id.textPicker));
        main.renderer.hidePickerDialog();
        Game.waitFor(() -> s.getVisibility() == View.GONE);
        // The boolean is true on the two reports that follow a show and false on the one that
        // follows setSelection; hiding adds no call.
        assertEquals(List.of("textPickerValueDidChange(1, true)", "textPickerValueDidChange(2, false)",
                "textPickerValueDidChange(0, true)"), calls("textPicker"));
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }
}
