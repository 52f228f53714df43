// Stand-in for the framework server's console writer: prints to standard output.
package com.adventnet.mfw;

public class ConsoleOut {
    public static void println(String message) {
        System.out.println(message);
    }
}
