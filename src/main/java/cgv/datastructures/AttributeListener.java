/*
 * Callback that AttributeManager invokes after registering an attribute or changing its range.
 */
package cgv.datastructures;

public interface AttributeListener
{
	void afterAttributeEvent(AttributeEvent event);
}
