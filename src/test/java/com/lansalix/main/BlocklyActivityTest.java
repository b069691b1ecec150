package com.lansalix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BlocklyActivityTest {

    static final String TWO_MOVES = "<xml xmlns=\"https://developers.google.com/blockly/xml\">"
            + "<block type=\"move\"><field name=\"DIRECTION\">forward</field><field name=\"SECONDS\">2</field>"
            + "<next><block type=\"move\"><field name=\"DIRECTION\">up</field><field name=\"SECONDS\">1</field>"
            + "</block></next></block></xml>";

    private BlocklyActivity openWithTwoMoves() throws Exception {
        BlocklyActivity activity = Robolectric.buildActivity(BlocklyActivity.class).setup().get();
        Files.write(new File(activity.getFilesDir(), "savefile.xml").toPath(), TWO_MOVES.getBytes());
        activity.onLoadWorkspace();
        return activity;
    }

    @Test
    public void runExecutesTheGeneratedCodeInThePage() throws Exception {
        BlocklyActivity activity = openWithTwoMoves();
        WebView webView = activity.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getJavascriptInterface("move") instanceof MoveInterface);
        activity.findViewById(R.id.blockly_run).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String code = "move.move(\"forward\", 2);\nmove.move(\"up\", 1);\n";
        assertEquals("javascript:execute(" + JavascriptUtil.makeJsString(code) + ")", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void runOnAnEmptyWorkspaceGeneratesNothing() {
        BlocklyActivity activity = Robolectric.buildActivity(BlocklyActivity.class).setup().get();
        activity.findViewById(R.id.blockly_run).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/empty.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void resetEmptiesTheWorkspaceAndBackCloses() throws Exception {
        BlocklyActivity activity = openWithTwoMoves();
        assertTrue(activity.getController().getWorkspace().hasBlocks());
        activity.findViewById(R.id.blockly_reset).performClick();
        assertFalse(activity.getController().getWorkspace().hasBlocks());
        activity.findViewById(R.id.blockly_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jsStringsEscapeQuotesBackslashesAndNewLines() {
        assertEquals("\"say \\\"hi\\\"\\\\n\\nend\\t\"", JavascriptUtil.makeJsString("say \"hi\"\\n\nend\t"));
    }
}
