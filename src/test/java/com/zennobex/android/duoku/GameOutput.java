/*
 * Captures everything printed to System.out and still echoes it to the console. The constructor
 * replaces System.out with an autoflushing UTF-8 PrintStream over this stream, write copies each
 * byte to both places, lines() splits the captured text on newlines and filters it by prefix, and
 * close() puts back the console saved at construction. Writing and reading are synchronized
 * because server and worker threads also print.
 */
package com.zennobex.android.duoku;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Tees System.out, where the native stand-in prints what the game receives, and keeps its lines.
 */
class GameOutput extends OutputStream {
    private final PrintStream mConsole = System.out;

    private final ByteArrayOutputStream mSeen = new ByteArrayOutputStream();

    GameOutput() {
        System.setOut(new PrintStream(this, true, StandardCharsets.UTF_8));
    }

    @Override
    public synchronized void write(int b) {
        mConsole.write(b);
        mSeen.write(b);
    }

    /** the lines seen so far that start with prefix */
    synchronized List<String> lines(String prefix) {
        List<String> lines = new ArrayList<>();
        for (String line : mSeen.toString(StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith(prefix)) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Override
    public void close() {
        System.setOut(mConsole);
    }
}
