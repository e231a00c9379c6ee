package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

/**
 * A ChoiceGroup implementation which also holds a value for each option.
 */

public final class ChoiceValueGroup extends ChoiceGroup implements NamedValue {
	/**
	 * The values of the options, by index. */
	private final Vector values = new Vector();

	/**
	 * A parameter name.
	 */

	private final String name;

	/**
	 * Construct a simple choice group.
	 * @param name parameter name.
	 */

	public ChoiceValueGroup(String name) {
		super(null, Choice.POPUP);
		this.name = name;
	}

	/**
	 * Appends an option whose value is its name.
	 * @param name the name to be appended.
	 * @param image the image of the option.
	 * @return an index of a newly appended (name, value) pair.
	 */

	public final int append(String name, Image image) {
		return appendWithValue(name, image, name);
	}

	/**
	 * Appends a string name and an associated value.
	 * @param name the name to be appended.
	 * @param image the image of the option.
	 * @param value the value to be appended.
	 * @return an index of a newly appended (name, value) pair.
	 */

	public final int appendWithValue(String name, Image image, String value) {
		// The value index must match the option index; a failed super.append would leave the two
		// lists out of step.
		values.addElement(value);
		return super.append(name, image);
	}

	/**
	 * Gets the value.
	 * @return the currently selected value.
	 */

	public final String getValue() {
		int index = super.getSelectedIndex();
		// With nothing selected the value is an empty string, never null.
		if (index == -1) return ("");
		return values.elementAt(index).toString();
	}

	/**
	 * Gets the name of this named value.
	 * @return The name of this named value.
	 */

	public final String getName() {
		return this.name;
	}
}
