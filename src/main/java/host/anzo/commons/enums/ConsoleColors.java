package host.anzo.commons.enums;

/**
 * ANSI escape sequences. Each starts with 0 to clear earlier attributes, and Normal should follow
 * colored text to restore the terminal default. The background codes use the 100 to 107 range,
 * which terminals show as bright backgrounds.
 */
public enum ConsoleColors {
	// Color end string, color reset
	Normal("\033[0m"),

	// Regular Colors. Normal color, no bold, background color etc.
	Black("\033[0;30m"),                                    // Black
	Red("\033[0;31m"),                                    // Red
	Green("\033[0;32m"),                                    // Green
	Yellow("\033[0;33m"),                                    // Yellow
	Blue("\033[0;34m"),                                    // Blue
	Purple("\033[0;35m"),                                    // Purple
	Cyan("\033[0;36m"),                                    // Cyan
	White("\033[0;37m"),                                   // White

	// Background
	BlackB("\033[0;100m"),                                    // Black background
	RedB("\033[0;101m"),                                    // red background
	GreenB("\033[0;102m"),                                    // Green background
	YellowB("\033[0;103m"),                                    // Yellow background
	BlueB("\033[0;104m"),                                    // Blue background
	PurpleB("\033[0;105m"),                                    // Purple background
	CyanB("\033[0;106m"),                                    // Cyan background
	WhiteB("\033[0;107m");                                   // White background

	private final String _color;

	ConsoleColors(final String color) {
		_color = color;
	}

	public final String color() {
		return _color;
	}
}
