/*
 * Hosts a Blockly editor whose generated JavaScript is run inside an embedded WebView.
 * onCreateContentView builds a full-screen layout with back, reset and run buttons, loads a local
 * page and exposes MoveInterface to page scripts as "move". The base class is given the toolbox,
 * block definitions, generator script and save file names through the overridden getters. On run,
 * the workspace is turned into code, and mCodeGeneratorCallback hands that code to the page's
 * execute function, so the page must be loaded before code is run.
 */
package com.lansalix.main;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.blockly.android.AbstractBlocklyActivity;
import com.google.blockly.android.codegen.CodeGenerationRequest;

import java.util.Arrays;
import java.util.List;

/**
 * Saved instance state is refused, so after recreation the workspace comes from the base class's
 * initial-load path, not from the bundle.
 */
public class BlocklyActivity  extends AbstractBlocklyActivity {


    ImageView blockly_back;
    Button blockly_reset,blockly_run;
    WebView mWebview;

    /**
     * Kept in a field and registered with the WebView, so page scripts can call it under the name
     * move for as long as the page is loaded.
     */
    MoveInterface moveInterface;
    private ButtonListener buttonListener;

    @Override
    protected View onCreateContentView(int containerResId) {


        // Full-screen flag plus a hidden action bar give the editor the whole display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Inflated without a parent; the returned view is handed back to the base class, and
        // containerResId is not used.
        @SuppressLint("InflateParams")
        View content = getLayoutInflater().inflate(R.layout.activity_blockly, null);

        // One listener serves all three buttons and tells them apart by view id.
        buttonListener = new ButtonListener();

        blockly_back = content.findViewById(R.id.blockly_back);
        blockly_reset = content.findViewById(R.id.blockly_reset);
        blockly_run = content.findViewById(R.id.blockly_run);
        mWebview = content.findViewById(R.id.webView);


        blockly_back.setOnClickListener(buttonListener);
        blockly_reset.setOnClickListener(buttonListener);
        blockly_run.setOnClickListener(buttonListener);

        //加载文件
        WebSettings settings = mWebview.getSettings();
        // JavaScript must be on, or neither the page's execute function nor the move bridge can
        // run.
        settings.setJavaScriptEnabled(true);
        mWebview.setWebChromeClient(new WebChromeClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Allows inspecting this WebView with desktop browser dev tools, and only on API 19
            // and above.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        mWebview.loadUrl("file:///android_asset/empty.html");
        moveInterface = new MoveInterface(this);
        mWebview.addJavascriptInterface(moveInterface, "move");
        // This client takes the place of the one set earlier, so page alert() calls are shown as
        // native dialogs.
        mWebview.setWebChromeClient(new WebChromeClient()
                                    {
                                    @Override
                                    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(BlocklyActivity.this);

                                        // 设置对话框的标题
                                        builder.setTitle("Alert");

                                        // 设置对话框的内容文本
                                        builder.setMessage(message);

                                        // 添加一个确定按钮
                                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                result.confirm();
                                                dialog.dismiss();
                                            }
                                        });

                                        // 设置对话框不可取消
                                        builder.setCancelable(false);

                                        // 创建并显示对话框
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                // Returning true tells the WebView the alert is handled, so it
                                // shows no dialog of its own; the page script waits until 确定
                                // confirms the result.
                                return true;
                            }

        });
        return content;
    }

    private class ButtonListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Any other view id falls through the switch and does nothing.
            switch (v.getId()){
                case R.id.blockly_back:
                    finish();
                    break;
                case R.id.blockly_reset:
                    // Clears every block through the base class; no confirmation is asked here.
                    onClearWorkspace();
                    break;
                case R.id.blockly_run:
                    // With an empty workspace nothing is generated and the tap has no visible
                    // effect.
                    if (getController().getWorkspace().hasBlocks())
                        onRunCode();
                    break;
            }

        }
    }

    @Override
    protected String getToolboxContentsXmlPath() {
        //设置工具箱
        return "mytoolbox.xml";
    }

    @Override
    protected List<String> getBlockDefinitionsJsonPaths() {
            //自定义积木
        return Arrays.asList("default/colour_blocks.json",
                "default/logic_blocks.json",
                "default/loop_blocks.json",
                "default/math_blocks.json",
                "default/text_blocks.json",
                "default/variable_blocks.json",
                "myblockly.json");
    }

    @Override
    protected List<String> getGeneratorsJsPaths() {
        //自定义js
        return Arrays.asList("myjavascript.js");
    }

    /**
     * Called with the full JavaScript text produced from the workspace after onRunCode.
     */
    protected CodeGenerationRequest.CodeGeneratorCallback mCodeGeneratorCallback =
            new CodeGenerationRequest.CodeGeneratorCallback() {

                @Override
                public void onFinishCodeGeneration(final String generatedCode) {
                    // 这里获取最终生成的js代码
                    Log.d("Code", "得到的代码:\n" + generatedCode);
                    // The whole generated script is also shown briefly as a toast, which can be
                    // long for big workspaces.
                    Toast.makeText(getApplicationContext(),generatedCode,Toast.LENGTH_SHORT).show();
                    // 这里直接执行js代码

                    mWebview.post(new Runnable() {
                        @Override
                        public void run() {
                            //再次encode 回javascript的字符串
                            String runjs = "execute(" + JavascriptUtil.makeJsString(generatedCode) + ")";
                            mWebview.loadUrl("javascript:" + runjs);
                            Log.d("Code", "执行的代码:\n" + runjs);
                        }
                    });
                }
            };

    @Override
    protected CodeGenerationRequest.CodeGeneratorCallback getCodeGenerationCallback() {
        return mCodeGeneratorCallback;
    }
    @Override
    protected boolean checkAllowRestoreBlocklyState(Bundle savedInstanceState) {
        // Returning false stops the base class from restoring blocks from the saved bundle.
        return false;
    }
    @Override
    protected void onLoadInitialWorkspace() {
        Log.d("tag", "onLoadInitialWorkspace: ");
        super.onLoadInitialWorkspace();
    }

    @Override
    protected void onInitBlankWorkspace() {
        Log.d("tag", "onInitBlankWorkspace: ");
        super.onInitBlankWorkspace();
    }
    @Override
    protected String getWorkspaceSavePath() {
        // File name the base class uses for explicit save and load of the workspace.
        return "savefile.xml";
    }

    @Override
    protected String getWorkspaceAutosavePath() {
        // Separate file name for the base class's automatic save, so it does not overwrite
        // savefile.xml.
        return "autosavefile.xml";
    }

    @Override
    public void onLoadWorkspace() {
        Log.d("tag", "onLoadWorkspace: ");
        super.onLoadWorkspace();
    }

    @Override
    public void onSaveWorkspace() {
        Log.d("tag", "onSaveWorkspace: ");
        super.onSaveWorkspace();
    }
}
