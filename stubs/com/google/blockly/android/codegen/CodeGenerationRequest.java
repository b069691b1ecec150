/*
 * Stand-in for Blockly for Android's code generation request (no registry serves that library):
 * only the callback type that the app implements.
 */
package com.google.blockly.android.codegen;

public class CodeGenerationRequest {
    public interface CodeGeneratorCallback {
        void onFinishCodeGeneration(String generatedCode);
    }
}
