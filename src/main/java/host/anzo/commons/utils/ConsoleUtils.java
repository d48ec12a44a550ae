package host.anzo.commons.utils;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ConsoleUtils {

    /**
     * Logs a heading line such as "=====[ Name ]=====", 80 characters wide.
     */
    public static void printSection(String name) {
        log.info(StringUtils.center("[ " + name + " ]", 80, '='));
    }
}
