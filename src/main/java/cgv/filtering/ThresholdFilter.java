/*
 * Decides whether an element passes by comparing one of its numeric attributes, named by the
 * inherited attribute, against a threshold under a chosen predicate. Elements with no value for
 * the attribute always pass. The setters notify listeners only when the value actually changes,
 * and toXML writes the attribute, threshold and predicate as one self-closing element.
 */
package cgv.filtering;

import cgv.datastructures.Element;

import javax.swing.event.ChangeEvent;

public class ThresholdFilter extends AttributeFilter {

	public enum Predicate {SMALLER, EQUALS, GREATER};
	
	// predicate
	private Predicate predicate = Predicate.SMALLER;
	
	// threshold the attribute value is compared against
	private Number threshold;
	
	
	ThresholdFilter(String attribute, Predicate predicate, Number threshold) {
		super(attribute);
		this.predicate = predicate;
		this.threshold = threshold;
	}
	
	/**
	 * Copies the source's attribute and predicate, and shares the same threshold Number reference.
	 */
	ThresholdFilter(ThresholdFilter tf) {
		super(tf.getAttribute());
		this.predicate = tf.getPredicate();
		this.threshold = tf.getThreshold();
	}
	
	@Override
	public boolean canPass(Element element) {
		// The value is cast to Number, so the attribute must hold a Number or null.
		Number num = (Number) element.getAttributeValue(this.getAttribute());
		
		// keep values that are undefined/not applicable
		boolean result = num == null; 
				
		// The comparisons use float precision.
		if (!result) {
			switch (this.getPredicate()) {
			case SMALLER:
				// SMALLER and GREATER both include equality: with a threshold of 5, a value of 5
				// passes under every predicate.
				result |= num.floatValue() <= this.getThreshold().floatValue();
				break;
				
			case EQUALS:
				result |= num.floatValue() == this.getThreshold().floatValue();
				break;
				
			case GREATER:
				result |= num.floatValue() >= this.getThreshold().floatValue();
				break;
			}
		}
		
		return result;
	}


	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<threshold attribute=\"");
		sb.append(this.getAttribute());
		sb.append("\" threshold=\"");
		sb.append(this.getThreshold());
		sb.append("\" predicate=\"");
		sb.append(this.getPredicate());
		sb.append("\" />\n");
		
		return sb.toString();
	}
	
	
    /**
     * Setter for predicate.
     * 
     * @param predicate
     */
    public void setPredicate(Predicate predicate) {
    	// Setting the current predicate again fires no event.
    	if (this.predicate != predicate) {
	    	this.predicate = predicate;
	    	this.fireChangedEvent(new ChangeEvent(this));
    	}
    }
    
    
    /**
     * Getter for predicate.
     * 
     * @return predicate
     */
    public Predicate getPredicate() {
        return predicate;
    }

    
    /**
     * Setter for threshold.
     * 
     * @param threshold
     */
    public void setThreshold(Number threshold) {
    	// The current threshold must be non-null here. Equality follows Number.equals, so
    	// replacing Integer 5 with Float 5.0 counts as a change and fires an event.
    	if (!this.threshold.equals(threshold)) {
    		this.threshold = threshold;
    		this.fireChangedEvent(new ChangeEvent(this));
    	}
    	
    }
    
    
    /**
     * Getter for threshold.
     * 
     * @return threshold
     */
    public Number getThreshold() {
        return threshold;
    }
}
