/*
 * Checks that ConsoleColors constants give their ANSI escape sequences, with Normal resetting the
 * colour after text.
 */
package host.anzo.commons.enums;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConsoleColorsTest {

    @Test
    void ansiSequences() {
        assertEquals("\033[0;31mred\033[0m", ConsoleColors.Red.color() + "red" + ConsoleColors.Normal.color());
        assertEquals("\033[0;107m", ConsoleColors.WhiteB.color());
    }
}
