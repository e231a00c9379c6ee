package unnamed;

/**
 * An implementation of a name-value pair for HTTP arguments.
 */

public final class NameValuePair implements NamedValue {
	/**
	 * The name part of the name-value pair.
	 */
	private final String name;
	/**
	 * The value part of the name-value pair.
	 */

	private final String value;

	/**
	 * Constructs a name-value pair and sets the name and value values.
	 * @param name The required name.
	 * @param value The required value.
	 */

	public NameValuePair(String name, String value) {
		// No checks are made, so either part may be null.
		this.name = name;
		this.value = value;
	}

	/**
	 * Gets the name of this named value.
	 * @return The name of this named value.
	 */

	public final String getName() {
		return name;
	}

	/**
	 * Gets the value of this named value.
	 * @return The value of this named value.
	 */

	public final String getValue() {
		return value;
	}
}
