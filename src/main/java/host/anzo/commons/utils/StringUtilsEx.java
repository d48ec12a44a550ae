/*
 * Makes Apache Commons StringUtils' static methods callable through this class name.
 */
package host.anzo.commons.utils;

import org.apache.commons.lang3.StringUtils;

public class StringUtilsEx extends StringUtils {
}
