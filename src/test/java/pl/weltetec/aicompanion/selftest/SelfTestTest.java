package pl.weltetec.aicompanion.selftest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The SelfTest that the start runs with -Dai_companion.selftest=true -Dai_companion.selftest.exit=true. */
class SelfTestTest {

    @Test
    void selfTestPassesAllNineScenariosAndHaltsTheServer() throws Exception {
        // Read when the mod is constructed, which is the first start in this JVM.
        System.setProperty("ai_companion.selftest", "true");
        System.setProperty("ai_companion.selftest.exit", "true");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream console = System.err;
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        Launcher launcher = Launcher.start(Files.createTempDirectory("ai-companion-selftest"), List.of(), false);
        try {
            // The server loop of the start, paced (scenario 7 waits on the LLM or its fallback); it ends when SelfTest halts the server.
            assertTimeoutPreemptively(Duration.ofSeconds(90), () -> launcher.runLoop(200));
            assertFalse(launcher.server().isRunning());
        } finally {
            launcher.stop();
            System.setErr(console);
            console.print(log.toString(StandardCharsets.UTF_8));
        }
        String text = log.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("AI COMPANION SELFTEST RESULT passed=9 failed=0"),
                text.lines().filter(l -> l.contains("SELFTEST")).toList().toString());
    }
}
