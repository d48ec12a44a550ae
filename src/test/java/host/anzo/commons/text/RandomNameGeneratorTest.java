/*
 * Checks that generated names join a capitalised adjective and noun from the bundled word lists
 * with a number from 1 to 999, through both Rnd.getName and RandomNameGenerator.
 */
package host.anzo.commons.text;

import host.anzo.commons.utils.Rnd;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RandomNameGeneratorTest {

    /**
     * Reads a word list resource one word a line, capitalised as the names use them.
     */
    private static List<String> words(String resource) throws IOException {
        return new String(Objects.requireNonNull(RandomNameGenerator.class.getClassLoader().getResourceAsStream(resource)).readAllBytes(), StandardCharsets.UTF_8)
                .lines().map(StringUtils::capitalize).toList();
    }

    @Test
    void namesAreAdjectiveNounAndNumber() throws IOException {
        List<String> adjectives = words("name_generator/adjectives.txt");
        List<String> nouns = words("name_generator/nouns.txt");
        // One entry per adjective-noun pair: 30 adjectives and 40 nouns would give 1200.
        assertEquals(adjectives.size() * nouns.size(), RandomNameGenerator.getInstance().size());

        Pattern pattern = Pattern.compile("([A-Z][a-z]+)([A-Z][a-z]+)(\\d+)");
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            // Even draws go through Rnd.getName, odd ones straight to the generator.
            String name = i % 2 == 0 ? Rnd.getName() : RandomNameGenerator.getInstance().nextName();
            Matcher matcher = pattern.matcher(name);
            assertTrue(matcher.matches(), name);
            assertTrue(adjectives.contains(matcher.group(1)), name);
            assertTrue(nouns.contains(matcher.group(2)), name);
            int number = Integer.parseInt(matcher.group(3));
            assertTrue(number >= 1 && number <= 999, name);
            names.add(matcher.group(1) + matcher.group(2));
        }
        // More than 100 distinct pairs in 200 draws shows the choice varies.
        assertTrue(names.size() > 100, "names vary: " + names.size());
    }
}
