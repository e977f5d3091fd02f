package cgv.filtering;

import cgv.datastructures.Element;

import javax.swing.event.ChangeEvent;

/**
 * Attribute filter comparing attribute values with the range [low,high].
 *
 */
public class RangeFilter extends AttributeFilter {
	private Number low;
	private Number high;
	
	RangeFilter(String attribute, Number low, Number high) {
		super(attribute);
		
		this.low = low;
		this.high = high;
	}
	
	RangeFilter(RangeFilter rf) {
		super(rf.getAttribute());
		
		this.low = rf.getLow();
		this.high = rf.getHigh();
	}
	
	/**
	 * Determines if the attribute value satisfies <tt>low <= value <= high</tt>;
	 * elements without a value pass.
	 */
	@Override
	public boolean canPass(Element element) {
		// Throws ClassCastException if the attribute holds a non-Number value.
		Number num = (Number) element.getAttributeValue(getAttribute());
		
		// Inclusive bounds, compared as floats; a missing value passes. Example: low 1, high 3
		// passes 1, 2.5 and 3 and rejects 3.01. If low > high, only missing values pass.
		boolean result = (num == null) || (num.floatValue() >= getLow().floatValue() && num.floatValue() <= getHigh().floatValue());
		
		return result;
	}
	
	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<range attribute=\"");
		sb.append(getAttribute());
		sb.append("\" low=\"");
		sb.append(getLow());
		sb.append("\" high=\"");
		sb.append(getHigh());
		sb.append("\" />\n");
		
		return sb.toString();
	}
	
	/**
	 * Sets the lower limit of the range.
	 * @param low
	 */
	public void setLow(Number low) {
		// Number.equals depends on the type. Float 1.0 and Integer 1 differ, so an event fires
		// even for numerically equal bounds.
		if(!this.low.equals(low)) {
			this.low = low;
			fireChangedEvent(new ChangeEvent(this));
		}
	}
	
	/**
	 * Return the lower limit of the range.
	 * @return
	 */
	public Number getLow() {
		return low;
	}
	
	/**
	 * Sets the higher limit of the range.
	 * @param high
	 */
	public void setHigh(Number high) {
		if(!this.high.equals(high)) {
			this.high = high;
			fireChangedEvent(new ChangeEvent(this));
		}
	}
	
	/**
	 * Returns the higher limit of the range.
	 * @return
	 */
	public Number getHigh() {
		return high;
	}
}
