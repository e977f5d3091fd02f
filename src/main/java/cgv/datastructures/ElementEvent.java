/*
 * Describes one attribute change on an element. It keeps the old value but not the new one.
 */
package cgv.datastructures;

public class ElementEvent
{
	private final Element element;
	private final String attribute;
	private final EventType eventType;
	private final Object oldValue;

	public enum EventType { VALUE_CHANGED, ATTRIBUTE_ADDED, ATTRIBUTE_REMOVED; }

	public ElementEvent(Element e, String a, EventType t)
	{ this(e, a, t, null); }

	public ElementEvent(Element e, String a, EventType t, Object v)
	{ element = e; attribute = a; eventType = t; oldValue = v; }

	public Element getElement() { return element; }
	public String getAttribute() { return attribute; }
	public EventType getEventType() { return eventType; }
	/**
	 * The value is read live from the element, so it gives the value at call time rather than at
	 * event time. After a removal it is null.
	 */
	public Object getNewValue() { return element.getAttributeValue(attribute); }
	public Object getOldValue() { return oldValue; }

	public boolean isAttributeAddedEvent() { return eventType == EventType.ATTRIBUTE_ADDED; }
	public boolean isValueChangedEvent() { return eventType == EventType.VALUE_CHANGED; }
}
