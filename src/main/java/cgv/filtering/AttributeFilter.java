package cgv.filtering;

/**
 * A filter on the value of one named attribute.
 */
public abstract class AttributeFilter extends AbstractFilter {
	private final String attribute;

	AttributeFilter(String attribute) {
		this.attribute = attribute;
	}

	/**
	 * Returns the name of the attribute this filter tests.
	 * @return
	 */
	public String getAttribute() {
		return attribute;
	}
}
