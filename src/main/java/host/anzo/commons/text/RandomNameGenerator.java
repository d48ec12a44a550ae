/*
 * Builds names by stepping a seed through the adjective-noun pairings from two word lists loaded
 * off the classpath, one word per line. The constructor loads both lists, derives a fixed step
 * from their product and seeds from the clock. Each nextName call advances the shared seed by that
 * step modulo size(), splits it into two list indexes and appends a number from Rnd.
 */
package host.anzo.commons.text;

import host.anzo.commons.annotations.startup.StartupComponent;
import host.anzo.commons.utils.Rnd;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@Slf4j
@StartupComponent("Service")
public class RandomNameGenerator {

    private final List<String> nouns;
    /**
     * Field initializers run before the constructor body, so adjectives is filled before nouns.
     */
    private final List<String> adjectives = load("name_generator/adjectives.txt");

    private final int prime;

    private int currentSeed;

    /**
     * Constructor is private, so the single instance is the one held in the static instance
     * field.
     */
    private RandomNameGenerator() {
        nouns = load("name_generator/nouns.txt");
        // Example: with 100 combinations, i goes 2, 6, 42, 1806 and stops, so prime becomes 1807;
        // the step always ends up larger than size().
        int i = 2;
        int combo = size();
        // grows as i * (i + 1) until it exceeds the number of combinations
        while (i <= combo)
            i *= i + 1;
        prime = i + 1;
        currentSeed = (int) System.currentTimeMillis();
        log.info("Loaded [{}] words to dictionary.", size());
    }

    @NotNull
    private List<String> load(String name) {
        List<String> list = new ArrayList<>();
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(name);
             InputStreamReader streamReader = new InputStreamReader(Objects.requireNonNull(inputStream));
             BufferedReader reader = new BufferedReader(streamReader)) {
            String line;
            while ((line = reader.readLine()) != null) {
                list.add(line);
            }
        } catch (Exception e) {
            log.error("Error while loading {}", name, e);
        }
        return list;
    }

    public int size() {
        return nouns.size() * adjectives.size();
    }

    public synchronized String nextName() {
        currentSeed = (Math.abs(currentSeed + prime)) % size();
        // seed % adjectives.size() picks the adjective and seed / adjectives.size() picks the
        // noun; with 3 adjectives and 4 nouns, seed 7 gives adjective 1 and noun 2.
        int adjectiveIndex = currentSeed % adjectives.size();
        int nounIndex = currentSeed / adjectives.size();
        return StringUtils.capitalize(adjectives.get(adjectiveIndex)) +
            StringUtils.capitalize(nouns.get(nounIndex)) +
            Rnd.get(1, 999);
    }

    @Getter(lazy = true)
    private static final RandomNameGenerator instance = new RandomNameGenerator();
}
