/*
 * Stand-in for Blockly for Android's AbstractBlocklyActivity (no registry serves that library):
 * only what the app calls or overrides. It keeps a workspace of block chains, reads the toolbox,
 * block definitions and generator scripts from assets (a path it lacks is skipped), saves and
 * loads the workspace as Blockly XML in the app's files, and generates code for real by running
 * the generator scripts with Rhino: Blockly.JavaScript[type](block) for each block in order, with
 * block.getFieldValue(name) giving the block's field values.
 * The content view holds R.id.blockly_toolbox_ui, filled with one button a toolbox block (its
 * definition's message0 with the block's field values; a field that the toolbox leaves out takes
 * the first dropdown option or the number's value), and R.id.blockly_workspace, a TextView that
 * shows the program one block a line. Tapping a toolbox button appends its block to the program.
 */
package com.google.blockly.android;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.blockly.android.codegen.CodeGenerationRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public abstract class AbstractBlocklyActivity extends AppCompatActivity {
    private static final String TAG = "Blockly";

    private final Controller controller = new Controller();
    private final Map<String, JSONObject> definitions = new HashMap<>();
    private final List<String> generatorScripts = new ArrayList<>();

    /** One block: its type, its field values, and the block below it. */
    public static class Block {
        public final String type;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public Block next;

        public Block(String type) {
            this.type = type;
        }
    }

    public static class Workspace {
        private final List<Block> topBlocks = new ArrayList<>();

        public boolean hasBlocks() {
            return !topBlocks.isEmpty();
        }

        public List<Block> getTopBlocks() {
            return topBlocks;
        }
    }

    public class Controller {
        private final Workspace workspace = new Workspace();

        public Workspace getWorkspace() {
            return workspace;
        }
    }

    protected abstract View onCreateContentView(int containerResId);

    protected abstract String getToolboxContentsXmlPath();

    protected abstract List<String> getBlockDefinitionsJsonPaths();

    protected abstract List<String> getGeneratorsJsPaths();

    protected abstract CodeGenerationRequest.CodeGeneratorCallback getCodeGenerationCallback();

    protected abstract String getWorkspaceSavePath();

    protected abstract String getWorkspaceAutosavePath();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(onCreateContentView(android.R.id.content));
        for (String path : getBlockDefinitionsJsonPaths()) {
            String json = readAsset(path);
            if (json != null) {
                try {
                    JSONArray array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++) {
                        definitions.put(array.getJSONObject(i).getString("type"), array.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException("bad block definitions " + path, e);
                }
            }
        }
        String toolbox = readAsset(getToolboxContentsXmlPath());
        if (toolbox != null) {
            // The toolbox here is a set of buttons and the workspace a TextView listing blocks,
            // instead of Blockly's drag-and-drop toolbox and workspace views, so blocks can only
            // be appended to the end of one chain.
            ViewGroup toolboxView = findViewById(R.id.blockly_toolbox_ui);
            for (Element element : children(parse(toolbox).getDocumentElement(), "block")) {
                if (definitions.containsKey(element.getAttribute("type"))) {
                    Button entry = new Button(this);
                    entry.setText(label(fromToolbox(element)));
                    entry.setOnClickListener(v -> append(fromToolbox(element)));
                    toolboxView.addView(entry);
                }
            }
        }
        for (String path : getGeneratorsJsPaths()) {
            String script = readAsset(path);
            if (script != null) {
                generatorScripts.add(script);
            }
        }
        if (checkAllowRestoreBlocklyState(savedInstanceState)) {
            onLoadWorkspace();
        } else {
            onLoadInitialWorkspace();
        }
    }

    public final Controller getController() {
        return controller;
    }

    protected boolean checkAllowRestoreBlocklyState(Bundle savedInstanceState) {
        return savedInstanceState != null;
    }

    protected void onLoadInitialWorkspace() {
        onInitBlankWorkspace();
    }

    protected void onInitBlankWorkspace() {
        onClearWorkspace();
    }

    public void onClearWorkspace() {
        controller.getWorkspace().topBlocks.clear();
        showWorkspace();
    }

    /** A new block of the toolbox entry's type and fields. */
    private Block fromToolbox(Element element) {
        Block block = readBlock(element);
        JSONArray args = definitions.get(block.type).optJSONArray("args0");
        for (int i = 0; args != null && i < args.length(); i++) {
            JSONObject arg = args.optJSONObject(i);
            JSONArray options = arg.optJSONArray("options");
            block.fields.putIfAbsent(arg.optString("name"),
                    options != null ? options.optJSONArray(0).optString(1) : arg.optString("value"));
        }
        return block;
    }

    /** The definition's message0 with the block's field values (a dropdown's shown text). */
    private String label(Block block) {
        JSONObject definition = definitions.get(block.type);
        String label = definition.optString("message0", block.type);
        JSONArray args = definition.optJSONArray("args0");
        for (int i = 0; args != null && i < args.length(); i++) {
            String value = block.fields.get(args.optJSONObject(i).optString("name"));
            JSONArray options = args.optJSONObject(i).optJSONArray("options");
            for (int o = 0; options != null && o < options.length(); o++) {
                if (options.optJSONArray(o).optString(1).equals(value)) {
                    value = options.optJSONArray(o).optString(0);
                }
            }
            label = label.replace("%" + (i + 1), String.valueOf(value));
        }
        return label;
    }

    /** Appends the block to the end of the program: the chain under the first top block. */
    private void append(Block block) {
        List<Block> blocks = controller.getWorkspace().topBlocks;
        if (blocks.isEmpty()) {
            blocks.add(block);
        } else {
            Block last = blocks.get(0);
            while (last.next != null) {
                last = last.next;
            }
            last.next = block;
        }
        showWorkspace();
    }

    private void showWorkspace() {
        StringBuilder lines = new StringBuilder();
        for (Block top : controller.getWorkspace().topBlocks) {
            for (Block block = top; block != null; block = block.next) {
                lines.append(lines.length() > 0 ? "\n" : "").append(label(block));
            }
        }
        ((TextView) findViewById(R.id.blockly_workspace)).setText(lines);
    }

    /** Writes the workspace's blocks as Blockly XML to getWorkspaceSavePath() in the app's files. */
    public void onSaveWorkspace() {
        StringBuilder xml = new StringBuilder("<xml xmlns=\"https://developers.google.com/blockly/xml\">");
        for (Block block : controller.getWorkspace().topBlocks) {
            appendXml(xml, block);
        }
        xml.append("</xml>");
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), getWorkspaceSavePath()))) {
            out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "save failed", e);
        }
    }

    private static void appendXml(StringBuilder xml, Block block) {
        xml.append("<block type=\"").append(escape(block.type)).append("\">");
        for (Map.Entry<String, String> field : block.fields.entrySet()) {
            xml.append("<field name=\"").append(escape(field.getKey())).append("\">")
                    .append(escape(field.getValue())).append("</field>");
        }
        if (block.next != null) {
            xml.append("<next>");
            appendXml(xml, block.next);
            xml.append("</next>");
        }
        xml.append("</block>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Replaces the workspace with the blocks saved at getWorkspaceSavePath(); blocks of a type no
     * definition names are left out.
     */
    public void onLoadWorkspace() {
        File file = new File(getFilesDir(), getWorkspaceSavePath());
        List<Block> blocks = controller.getWorkspace().topBlocks;
        blocks.clear();
        try {
            String xml = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            for (Element element : children(parse(xml).getDocumentElement(), "block")) {
                Block block = readBlock(element);
                if (block != null) {
                    blocks.add(block);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "load failed", e);
        }
        showWorkspace();
    }

    private Block readBlock(Element element) {
        if (!definitions.containsKey(element.getAttribute("type"))) {
            return null;
        }
        Block block = new Block(element.getAttribute("type"));
        for (Element field : children(element, "field")) {
            block.fields.put(field.getAttribute("name"), field.getTextContent());
        }
        for (Element next : children(element, "next")) {
            for (Element below : children(next, "block")) {
                block.next = readBlock(below);
            }
        }
        return block;
    }

    /** Generates the workspace's code and hands it to getCodeGenerationCallback(). */
    public void onRunCode() {
        // In this stub, code is generated synchronously by Rhino on the calling thread, and the
        // callback runs before onRunCode returns. Blockly for Android instead generates code in a
        // WebView-backed service and delivers it to the callback later.
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, "var Blockly = {JavaScript: {}};", "blockly", 1, null);
            for (String script : generatorScripts) {
                cx.evaluateString(scope, script, "generator", 1, null);
            }
            Scriptable generators = (Scriptable) ((Scriptable) scope.get("Blockly", scope)).get("JavaScript", scope);
            StringBuilder code = new StringBuilder();
            for (Block top : controller.getWorkspace().topBlocks) {
                for (Block block = top; block != null; block = block.next) {
                    Object generator = generators.get(block.type, generators);
                    if (!(generator instanceof Function)) {
                        throw new IllegalStateException("no generator for block " + block.type);
                    }
                    // The block given to a generator here has only type and getFieldValue, and
                    // Blockly holds only an empty JavaScript object. Generator code that uses
                    // other block methods or Blockly helpers such as valueToCode therefore fails
                    // in this stub, unlike with Blockly's own generator library.
                    NativeObject jsBlock = new NativeObject();
                    final Block current = block;
                    jsBlock.put("type", jsBlock, block.type);
                    jsBlock.put("getFieldValue", jsBlock, new org.mozilla.javascript.BaseFunction() {
                        @Override
                        public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                            return current.fields.get(Context.toString(args[0]));
                        }
                    });
                    code.append(Context.toString(((Function) generator).call(cx, scope, generators, new Object[]{jsBlock})));
                }
            }
            getCodeGenerationCallback().onFinishCodeGeneration(code.toString());
        } finally {
            Context.exit();
        }
    }

    private String readAsset(String path) {
        try (InputStream in = getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.i(TAG, "skipped missing asset " + path);
            return null;
        }
    }

    private static Document parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("bad Blockly XML", e);
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                found.add((Element) node);
            }
        }
        return found;
    }
}
