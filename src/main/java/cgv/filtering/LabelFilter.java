package cgv.filtering;

import cgv.datastructures.Element;

import javax.swing.event.ChangeEvent;

/**
 * Filters elements based on a regular expression. 
 *
 */
public class LabelFilter extends AbstractFilter {
	private String pattern;
	
	LabelFilter(String pattern) {
		super();
		this.pattern = pattern;
	}
	
	LabelFilter(LabelFilter lf) {
		pattern = lf.getPattern();
	}
	
	/**
	 * Returns true if this element matches the given pattern.
	 */
	@Override
	public boolean canPass(Element element) {
		// Case-insensitive substring match. The pattern is inserted as a regex group, so
		// metacharacters keep their meaning. Example: "ab|cd" matches "xCDy". An invalid pattern
		// throws on every call.
		return element.toString().matches("(?i).*("+pattern+").*");
	}
	
	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<label pattern=\"");
		sb.append(getPattern());
		sb.append("\" />\n");
		
		return sb.toString();
	}
	
	/**
	 * Sets the pattern.
	 * @param pattern
	 */
	public void setPattern(String pattern) {
		// Fires only on an actual change.
		if(!this.pattern.equals(pattern)) {
			this.pattern = pattern;
			fireChangedEvent(new ChangeEvent(this));
		}
	}
	
	/**
	 * Returns the pattern.
	 * @return
	 */
	public String getPattern() {
		return pattern;
	}
}
