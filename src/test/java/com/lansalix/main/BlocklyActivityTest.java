/*
 * Drives the Blockly editor from the home screen. It builds a two-block program by tapping toolbox
 * entries, runs it and checks the JavaScript sent to the WebView, then resets and checks that Run
 * does nothing. It then confirms a page alert through its dialog and leaves with Back. A second
 * test pins how JavascriptUtil escapes a string.
 */
package com.lansalix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlocklyActivityTest {

    /**
     * Finds the toolbox child whose text equals entry and clicks it. Every child is taken to be a
     * Button, and no match fails the test.
     */
    private static void tap(BlocklyActivity editor, String entry) {
        ViewGroup toolbox = editor.findViewById(com.google.blockly.android.R.id.blockly_toolbox_ui);
        for (int i = 0; i < toolbox.getChildCount(); i++) {
            View child = toolbox.getChildAt(i);
            if (((Button) child).getText().toString().equals(entry)) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no toolbox entry " + entry);
    }

    @Test
    public void aProgramBuiltFromTheToolboxRunsInThePage() {
        MainView home = Robolectric.buildActivity(MainView.class).setup().get();
        home.findViewById(R.id.button_coding).performClick();
        // Robolectric records the started intent instead of opening the activity, so the editor is
        // built from that intent by hand.
        Intent opened = shadowOf(home).getNextStartedActivity();
        BlocklyActivity editor = Robolectric.buildActivity(BlocklyActivity.class, opened).setup().get();
        WebView webView = editor.findViewById(R.id.webView);
        // The generated code calls move.move(...), so the page must have MoveInterface bound under
        // the name "move".
        assertTrue(shadowOf(webView).getJavascriptInterface("move") instanceof MoveInterface);

        tap(editor, "move up for 1 s");
        tap(editor, "move turn left for 1 s");
        TextView workspace = editor.findViewById(com.google.blockly.android.R.id.blockly_workspace);
        assertEquals("move up for 1 s\nmove turn left for 1 s", workspace.getText().toString());
        editor.findViewById(R.id.blockly_run).performClick();
        // Runs the work that Run posted to the main looper before the loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        String code = "move.move(\"up\", 1);\nmove.move(\"turn_left\", 1);\n";
        assertEquals("javascript:execute(" + JavascriptUtil.makeJsString(code) + ")", shadowOf(webView).getLastLoadedUrl());

        // Reset empties the program, and Run then starts nothing.
        editor.findViewById(R.id.blockly_reset).performClick();
        assertEquals("", workspace.getText().toString());
        // The toast count before the empty Run, compared after it.
        int runs = ShadowToast.shownToastCount();
        editor.findViewById(R.id.blockly_run).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(runs, ShadowToast.shownToastCount());

        // A page alert shows a dialog, and its button lets the waiting script go on.
        boolean[] confirmed = {false};
        JsResult result = new JsResult(done -> confirmed[0] = done.getResult());
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "file:///android_asset/empty.html", "hi", result));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button confirms the JsResult, and the test's callback records that.
        assertTrue(confirmed[0]);

        editor.findViewById(R.id.blockly_back).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void jsStringsEscapeQuotesBackslashesAndNewLines() {
        // Quotes gain a backslash, a backslash is doubled, a real newline becomes backslash-n and
        // a tab becomes backslash-t, and the result is wrapped in double quotes.
        assertEquals("\"say \\\"hi\\\"\\\\n\\nend\\t\"", JavascriptUtil.makeJsString("say \"hi\"\\n\nend\t"));
    }
}
