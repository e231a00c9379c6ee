package unnamed;

/**
 * A value with a name, such as an HTTP argument.
 */

public interface NamedValue {
	/**
	 * Gets the name of this named value.
	 * @return The name of this named value.
	 */

	public String getName();

	/**
	 * Gets the value of this named value.
	 * @return The value of this named value.
	 */

	public String getValue();
}
