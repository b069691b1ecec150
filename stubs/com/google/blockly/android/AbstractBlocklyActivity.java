/*
 * Stand-in for Blockly for Android's AbstractBlocklyActivity (no registry serves that library):
 * only what the app calls or overrides. It keeps a workspace of block chains, reads the toolbox,
 * block definitions and generator scripts from assets (a path it lacks is skipped), saves and
 * loads the workspace as Blockly XML in the app's files, and generates code for real by running
 * the generator scripts with Rhino: Blockly.JavaScript[type](block) for each block in order, with
 * block.getFieldValue(name) giving the block's field values.
 */
package com.google.blockly.android;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.blockly.android.codegen.CodeGenerationRequest;

import org.json.JSONArray;
import org.json.JSONException;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public abstract class AbstractBlocklyActivity extends AppCompatActivity {
    private static final String TAG = "Blockly";

    private final Controller controller = new Controller();
    private final Set<String> definedTypes = new HashSet<>();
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
                    JSONArray definitions = new JSONArray(json);
                    for (int i = 0; i < definitions.length(); i++) {
                        definedTypes.add(definitions.getJSONObject(i).getString("type"));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException("bad block definitions " + path, e);
                }
            }
        }
        String toolbox = readAsset(getToolboxContentsXmlPath());
        if (toolbox != null) {
            for (Element block : children(parse(toolbox).getDocumentElement(), "block")) {
                Log.i(TAG, "toolbox offers " + block.getAttribute("type"));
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
        controller.getWorkspace().topBlocks.clear();
    }

    public void onClearWorkspace() {
        controller.getWorkspace().topBlocks.clear();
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
    }

    private Block readBlock(Element element) {
        if (!definedTypes.contains(element.getAttribute("type"))) {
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
