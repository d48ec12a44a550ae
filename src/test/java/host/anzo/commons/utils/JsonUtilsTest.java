/*
 * Checks the JSON helpers. Objects map through private fields in both directions, output is
 * pretty-printed with nulls kept, and a lenient Boolean deserializer turns string values into true
 * or false.
 */
package host.anzo.commons.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JsonUtilsTest {

    static class Account {
        private String name;
        private int level;
        @JsonDeserialize(using = JsonUtils.CustomBooleanDeserializer.class)
        private Boolean active;

        /**
         * The getter returns a fixed text, yet the serialized name stays Neo, so fields rather
         * than getters are read.
         */
        public String getName() {
            return "getter is ignored";
        }
    }

    @Test
    void mapsPrivateFieldsBothWays() throws JsonProcessingException {
        Account account = JsonUtils.jsonToObject("{\"name\":\"Neo\",\"level\":7}", Account.class);
        assertEquals("Neo", account.name);
        assertEquals(7, account.level);
        String json = JsonUtils.dataToJson(account);
        // %n stands for the platform line separator used by the pretty printer.
        assertEquals("{%n  \"name\" : \"Neo\",%n  \"level\" : 7,%n  \"active\" : null%n}".formatted(), json);
        // An enum is written as its ordinal, 3 for SECONDS, and read back from its lowercase name.
        assertEquals("3", JsonUtils.dataToJson(TimeUnit.SECONDS));
        assertEquals(TimeUnit.SECONDS, JsonUtils.jsonToObject("\"seconds\"", TimeUnit.class));
        assertThrows(JsonProcessingException.class, () -> JsonUtils.jsonToObject("{broken", Account.class));
    }

    @Test
    void lenientBooleanDeserializer() throws JsonProcessingException {
        for (String yes : new String[]{"true", "Y", "yes", "1"})
            assertTrue(JsonUtils.jsonToObject("{\"active\":\"" + yes + "\"}", Account.class).active, yes);
        // Only the listed spellings count as true; an empty or unknown string gives false.
        for (String no : new String[]{"false", "", "maybe"})
            assertFalse(JsonUtils.jsonToObject("{\"active\":\"" + no + "\"}", Account.class).active, no);
        // The deserializer takes strings only, so a bare JSON true fails with
        // MismatchedInputException.
        assertThrows(MismatchedInputException.class, () -> JsonUtils.jsonToObject("{\"active\":true}", Account.class));
    }
}
