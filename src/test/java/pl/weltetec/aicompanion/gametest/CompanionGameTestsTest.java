package pl.weltetec.aicompanion.gametest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The mod's game tests, run as the launcher's --gametest does, in a fresh run folder with the default config. */
class CompanionGameTestsTest {

    @Test
    void everyGameTestPassesThroughTheLauncherRunner() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        int failed;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            // The default LLM endpoint (localhost:11434) is unreachable unless a stand-in runs there: either way
            // unreachableLlmFallsBackWithoutBlocking must pass, and its fallback takes some wall-clock time, so the
            // ticks are paced as in the launcher (at most 200 a second here).
            failed = Launcher.runGameTests(Files.createTempDirectory("ai-companion-gametest"), false, 200);
        } finally {
            System.setOut(console);
        }
        String log = out.toString(StandardCharsets.UTF_8);
        console.print(log);
        String results = log.lines().filter(l -> l.matches("(PASS|FAIL) .*|\\d+ passed, \\d+ failed")).toList().toString();
        assertEquals(0, failed, results);
        assertTrue(log.lines().anyMatch("10 passed, 0 failed"::equals), results);
    }
}
