/*
 * Base class for graph items that holds a selection flag and a map of named attribute values, and
 * tells element listeners about each attribute change. setAttributeValue is the only writer, and a
 * null value removes the attribute. Stored values are therefore never null, and a null from
 * getAttributeValue means the attribute is absent.
 */
package cgv.datastructures;

import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

public class Element
{
	private boolean isSelected = false;
	private final HashMap<String, Object> attributes = new HashMap<String, Object>();
	/**
	 * This field is package-visible and weakly keyed, so a listener with no other strong reference
	 * may be dropped without being removed.
	 */
	final WeakHashMap<ElementListener, Void> listeners = new WeakHashMap<ElementListener, Void>();

	void setSelected(boolean isSelected)
	{ this.isSelected = isSelected; }

	public boolean isSelected()
	{ return isSelected; }

	public Set<String> getAttributes()
	{ return attributes.keySet(); }

	public boolean hasAttribute(String key)
	{ return attributes.containsKey(key); }

	public void removeAttributeValue(String key)
	{ setAttributeValue(key, null); }

	/**
	 * Events fire after the map is updated, so listeners that read the element see the new state.
	 */
	public void setAttributeValue(String key, Object value)
	{
		Object oldVal = getAttributeValue(key);
		if (oldVal==null)
		{
			// Setting null on an absent key changes nothing and fires no event.
			if (value!=null)
			{
				attributes.put(key, value);
				// A new attribute fires ATTRIBUTE_ADDED and then VALUE_CHANGED, the second without
				// an old value. AttributeManager registers the name on the first of these events.
				fireElementEvent(new ElementEvent(this, key, ElementEvent.EventType.ATTRIBUTE_ADDED));
				fireElementEvent(new ElementEvent(this, key, ElementEvent.EventType.VALUE_CHANGED));
			}
		}
		else if (value!=null)
		{
			attributes.put(key, value);
			fireElementEvent(new ElementEvent(this, key, ElementEvent.EventType.VALUE_CHANGED, oldVal));
		}
		else
		{
			attributes.remove(key);
			fireElementEvent(new ElementEvent(this, key, ElementEvent.EventType.ATTRIBUTE_REMOVED, oldVal));
		}
	}

	public Object getAttributeValue(String key)
	{ return attributes.get(key); }

	/**
	 * Throws NullPointerException when the attribute is absent and ClassCastException when its
	 * value is not a Number.
	 */
	public float getFloatAttributeValue(String key)
	{ return ((Number)getAttributeValue(key)).floatValue(); }

	public int getIntAttributeValue(String key)
	{ return ((Number)getAttributeValue(key)).intValue(); }

	private void fireElementEvent(ElementEvent evt)
	{ for (ElementListener l : listeners.keySet()) l.afterElementEvent(evt); }

	public void addElementListener(ElementListener l)
	{ listeners.put(l, null); }

	public void removeElementListener(ElementListener l)
	{ listeners.remove(l); }
	
	public String getShortInfo()
	{ return ""; }

	public String getLongInfo()
	{ return ""; }
}
