// Stand-in for the framework's code block executor: runs a block that may throw a checked exception;
// an unchecked exception is rethrown as it is, a checked one wrapped in a RuntimeException.
package com.zoho.onprem.fw.util.executor;

public class CodeBlockExecutor {
    @FunctionalInterface
    public interface CodeBlock {
        void run() throws Exception;
    }

    public static void runAsUnchecked(CodeBlock block) {
        try {
            block.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
