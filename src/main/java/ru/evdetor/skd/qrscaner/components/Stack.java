package ru.evdetor.skd.qrscaner.components;

public class Stack {
    /**
     * Names the method at that depth of the caller's stack, e.g. 1 is the caller itself.
     */
    public static String mcaller(int depth) {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (depth < 0 || depth >= trace.length) {
            return "";
        }
        StackTraceElement e = trace[depth];
        return e.getClassName() + "." + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ")";
    }
}
