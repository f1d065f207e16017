package pl.weltetec.aicompanion.personality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuiltinPersonalitiesTest {

    @Test
    void builtinsLoadCleanly(@TempDir Path emptyUserDir) {
        PersonalityRegistry reg = new PersonalityRegistry("sage");
        PersonalityRegistry.Report r = reg.reload(emptyUserDir);
        assertEquals(List.of(), r.errors());
        assertEquals(List.of(), r.notes());
        assertEquals(PersonalityLoader.builtinIds(), r.loaded());
        assertTrue(r.loaded().size() >= 6 && r.loaded().containsAll(List.of("sage", "trickster")), r.summary());
        assertEquals("sage", reg.getOrDefault("missing").id());
    }
}
