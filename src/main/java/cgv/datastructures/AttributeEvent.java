/*
 * Carries an attribute name and says whether that attribute's value range changed or the attribute
 * was newly registered. AttributeManager sends it to its listeners.
 */
package cgv.datastructures;

public class AttributeEvent
{
	private String attribute;
	private EventType eventType;

	public enum EventType { RANGE_CHANGED, ATTRIBUTE_ADDED; }

	public AttributeEvent(String attr, EventType t)
	{ attribute = attr; eventType = t; }

	public String getAttribute() { return attribute; }
	public EventType getEventType() { return eventType; }
	public boolean isRangeChangedEvent() { return eventType == EventType.RANGE_CHANGED; }
	public boolean isAttributeAddedEvent() { return eventType == EventType.ATTRIBUTE_ADDED; }
}
