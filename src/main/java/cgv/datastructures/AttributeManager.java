/*
 * Keeps a registry of attribute names learned from element events, with each attribute's value
 * class, numeric range and color mapper, and notifies attribute listeners of changes. The first
 * ATTRIBUTE_ADDED event for a name appends one entry to each of four parallel lists, so one index
 * addresses name, type, range and mapper. Ranges start empty and are filled by updateRange or
 * updateRanges, which broadcast RANGE_CHANGED events.
 */
package cgv.datastructures;

import cgv.util.ColorBrewer;
import cgv.util.ColorMapper;
import cgv.util.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

public class AttributeManager implements ElementListener, Iterable<String>
{
	/**
	 * Every registered attribute receives this same instance, so a change made to it shows for all
	 * attributes.
	 */
	public static final ColorBrewer.ColorBrewerColorChooser defaultColorMapper = ColorBrewer.INSTANCE.createColorBrewerColorChooser(); 
	
	/**
	 * These are parallel lists: entry i of attributes, types, ranges and colorMappers belong
	 * together. Only afterElementEvent appends to them, and it appends to all four.
	 */
	private final ArrayList<String> attributes = new ArrayList<String>();
	private final ArrayList<Class<?>> types = new ArrayList<Class<?>>();
	private final ArrayList<Range<Number>> ranges = new ArrayList<Range<Number>>();
		
	/**
	 * Listeners are held weakly, so one with no other strong reference can vanish without being
	 * removed. Notification order is unspecified.
	 */
	private final WeakHashMap<AttributeListener, Void> listeners = new WeakHashMap<AttributeListener, Void>();

	private final ArrayList<ColorMapper> colorMappers = new ArrayList<ColorMapper>();
	
	static
	{
		// The later name and count replace the earlier ones, which leaves a six-color RdYlGn scale
		// that is inverted and continuous.
		defaultColorMapper.setColorScaleName("RdBu");
		defaultColorMapper.setColorScaleColorCount(4);
		defaultColorMapper.setColorScaleName("RdYlGn");
		defaultColorMapper.setColorScaleColorCount(6);		
		defaultColorMapper.setInverted(true);
		defaultColorMapper.setContinuous(true);
	}
	
	public List<String> getAttributes()
	{ return attributes; }
	
	public boolean contains(String key)
	{ return attributes.indexOf(key)>=0; }

	/**
	 * An unknown key gives index -1, and the get call then throws IndexOutOfBoundsException. The
	 * same holds for every other key-based lookup here.
	 */
	public Class<?> getType(String key)
	{ return types.get(attributes.indexOf(key)); }

	public Range<Number> getRange(String key)
	{ return ranges.get(attributes.indexOf(key)); }

	public Range<Number> getRange(int i)
	{ return ranges.get(i); }

	public Number getMaximum(String key)
	{ return getRange(key).getHi(); }

	public Number getMaximum(int i)
	{ return getRange(i).getHi(); }
	
	public Number getMinimum(String key)
	{ return getRange(key).getLo(); }
	
	public Number getMinimum(int i)
	{ return getRange(i).getLo(); }
	
	public ColorMapper getColorMapper(String key)
	{ return colorMappers.get(attributes.indexOf(key)); }

	public ColorMapper getColorMapper(int i)
	{ return colorMappers.get(i); }
	
	public void afterElementEvent(ElementEvent e)
	{
		if (e.isAttributeAddedEvent() && attributes.indexOf(e.getAttribute())<0)
		{
			attributes.add(e.getAttribute());
			// Element fires ATTRIBUTE_ADDED only after storing a non-null value, so getNewValue
			// returns that value here, and its class becomes the attribute's type.
			types.add(e.getNewValue().getClass());
			// Both bounds stay null until a range update sets them, so getMinimum and getMaximum
			// return null until then.
			ranges.add(new Range<Number>(null, null));
			colorMappers.add(defaultColorMapper);

			fireAttributeEvent(new AttributeEvent(e.getAttribute(), AttributeEvent.EventType.ATTRIBUTE_ADDED));
		}
	}

	public Iterator<String> iterator()
	{ return attributes.iterator(); }

	public String get(int i)
	{ return attributes.get(i); }

	public int size()
	{ return attributes.size(); }

	public void addAttributeListener(AttributeListener l)
	{ listeners.put(l, null); }

	public void removeAttributeListener(AttributeListener l)
	{ listeners.remove(l); }

	private void fireAttributeEvent(AttributeEvent evt)
	{ for (AttributeListener l : listeners.keySet()) l.afterAttributeEvent(evt); }

	/**
	 * Overwrites both bounds directly, without checking them against element values.
	 */
	public void updateRange(String attr, Number min, Number max)
	{ Range<Number> r = getRange(attr); r.setLo(min); r.setHi(max); fireAttributeEvent(new AttributeEvent(attr, AttributeEvent.EventType.RANGE_CHANGED)); }

	public void updateRanges(List<? extends Element> elements)
	{ updateRanges(elements, attributes); }

	public void updateRange(List<? extends Element> elements, String attr)
	{ updateRanges(elements, Arrays.asList(attr)); }

	/**
	 * With elements present, ranges only widen and never narrow, because existing bounds are kept
	 * unless a value lies outside them. For example, starting from an empty range, values 3, -1
	 * and 5 give lo -1 and hi 5. A later call with only the value 2 keeps the range at -1 to 5.
	 */
	public void updateRanges(List<? extends Element> elements, List<String> attrs)
	{
		if (elements.size()>0)
		{
			for (Element n : elements)
			{
				for (String key : attrs)
				{
					// Elements lacking the attribute are skipped. A value that is not a Number
					// throws ClassCastException.
					Object o = n.getAttributeValue(key);
					if (o==null) continue;
	
					// The comparison uses float, but the original Number object is what gets
					// stored as the bound.
					float val = ((Number)o).floatValue();
	
					Range<Number> r = getRange(key);
					if (r.getLo()==null || val<r.getLo().floatValue()) r.setLo((Number)o);
					if (r.getHi()==null || val>r.getHi().floatValue()) r.setHi((Number)o);
				}
			}
		}
		else
		{
			// With no elements, every given attribute's range collapses to 0 to 0.
			Number v = 0;
			for (String key : attrs)
			{
				Range<Number> r = getRange(key);
				r.setLo(v);
				r.setHi(v);
			}
		}
		
		// One RANGE_CHANGED event per attribute is sent after all bounds are set, even when no
		// bound moved.
		for (String key : attrs)
			fireAttributeEvent(new AttributeEvent(key, AttributeEvent.EventType.RANGE_CHANGED));
	}
}
