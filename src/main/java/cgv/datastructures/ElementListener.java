/*
 * Callback that an Element invokes after each addition, change or removal of one of its
 * attributes.
 */
package cgv.datastructures;

public interface ElementListener
{
	void afterElementEvent(ElementEvent event);
}
