/*
 * Checks the obscene word filter singleton. Flagged words are replaced by one star per character
 * of the whole token, digit and Latin look-alike letters and letter case do not hide a word, and
 * clean text or listed exceptions pass unchanged.
 */
package host.anzo.core.service;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ObsceneFilterServiceTest {

    private final ObsceneFilterService filter = ObsceneFilterService.getInstance();

    @Test
    void masksEnglishAndRussianWords() {
        assertEquals("oh **** it", filter.filterWord("oh damn it"));
        assertEquals("what the ****", filter.filterWord("what the H3ll"));
        assertEquals("ну ты *******", filter.filterWord("ну ты дурачок"));
        assertEquals("**** опять", filter.filterWord("блuн опять"), "a Latin u stands for и");
        // Punctuation before or after a word does not hide it; the whole token is masked.
        assertEquals("***** this *****", filter.filterWord("Damn, this crap!"));
        assertEquals("*****", filter.filterWord("блин!"));
        // The token (damn) is six characters long, so it becomes six stars.
        assertEquals("******", filter.filterWord("(damn)"));
        assertTrue(filter.isObsceneWord("d4mn"));
        assertTrue(filter.isObsceneWord("Блин"));
    }

    @Test
    void cleanTextAndExcludedWordsStay() {
        assertEquals("hello, nice shell", filter.filterWord("hello, nice shell"));
        // Words that contain a flagged word inside them are left as they are, with or without
        // punctuation.
        assertEquals("вкусные блины", filter.filterWord("вкусные блины"));
        assertEquals("Hello, nice shell.", filter.filterWord("Hello, nice shell."));
        assertEquals("вкусные блины.", filter.filterWord("вкусные блины."));
        assertFalse(filter.isObsceneWord("hello"));
        assertFalse(filter.isObsceneWord("блинчик"));
        assertFalse(filter.isObsceneWord("kitten"));
    }
}
