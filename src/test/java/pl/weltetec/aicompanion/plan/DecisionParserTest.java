package pl.weltetec.aicompanion.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DecisionParserTest {

    private static final DecisionParser.Context CTX = new DecisionParser.Context(PlanLimits.defaults(),
            new ResourceCatalog(Map.of()), Set.of(), Set.of(), Set.of("find_resource"));

    private static String say(String reply) {
        var r = DecisionParser.parse(reply, CTX);
        return assertInstanceOf(DecisionParser.Ok.class, r).decision().say();
    }

    @Test
    void findsTheFirstObjectInProseAndFences() {
        assertEquals("hi {there}", say("Sure! ```json\n{\"type\":\"CHAT\",\"say\":\"hi {there}\"}\n``` done"));
        // A brace in prose that opens no valid object is skipped.
        assertEquals("ok", say("use {curly} braces: {\"type\":\"chat\",\"say\":\"ok\"} {\"type\":\"CHAT\",\"say\":\"no\"}"));
    }

    @Test
    void replyWithoutAnObjectIsInvalid() {
        for (String reply : new String[] {null, "", "no json here", "{\"type\": \"CHAT\""}) {
            assertEquals(new DecisionParser.Invalid(List.of("response does not contain a JSON object")),
                    DecisionParser.parse(reply, CTX));
        }
    }
}
