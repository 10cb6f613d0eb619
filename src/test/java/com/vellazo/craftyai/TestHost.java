package com.vellazo.craftyai;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.ConsoleHost;

/** The console host with the plug-in's classes, its output kept for the test to wait on. */
final class TestHost {
    /**
     * Synchronized because host threads append while await reads. Await also locks it to walk the
     * sub-list.
     */
    final List<String> output = Collections.synchronizedList(new ArrayList<>());
    final ConsoleHost host;

    TestHost(File pluginsFolder) throws Exception {
        host = new ConsoleHost(CraftyAI.class.getProtectionDomain().getCodeSource().getLocation(),
                pluginsFolder, output::add);
        host.start();
    }

    void type(String... lines) throws Exception {
        for (String line : lines) host.line(line);
    }

    /** Waits for the first line, printed after the first `after` lines, that holds the text. */
    String await(String text, int after, long seconds) throws InterruptedException {
        // nanoTime does not jump with wall-clock changes, so the deadline holds.
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (System.nanoTime() < end) {
            synchronized (output) {
                // `after` must not exceed the current size, or subList throws.
                for (String line : output.subList(after, output.size())) if (line.contains(text)) return line;
            }
            Thread.sleep(50);
        }
        // fail always throws; its generic return only lets the method end here.
        return fail("No line with \"" + text + "\" in " + output);
    }

    String await(String text) throws InterruptedException {
        return await(text, 0, 5);
    }
}
