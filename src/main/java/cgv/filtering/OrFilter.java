/*
 * Passes an element when any child filter passes it, and serializes the children inside an or
 * element.
 */
package cgv.filtering;

import cgv.datastructures.Element;

import java.util.Vector;

public class OrFilter extends CompositeFilter {
	OrFilter() {
		super();
	}
	
	OrFilter(CompositeFilter cf) {
		super(cf);
	}
	
	@Override
	public boolean canPass(Element element) {
		Vector<Filter> filters = new Vector<Filter>(getFilters());
		
		for(Filter f: filters) {
			if(f.canPass(element))
				return true;
		}
		// Reached when no child passed; an empty child list still passes the element, matching an
		// empty and.
		return filters.size() == 0;
	}
	
	@Override
	public String toXML() {
		Vector<Filter> filters = new Vector<Filter>(getFilters());
		
		// collect filter XML elements
		StringBuilder sb = new StringBuilder();
		sb.append("<or>\n");
		for(Filter f : filters) {
			sb.append(f.toXML());
		}
		sb.append("</or>\n");
		
		return sb.toString();
	}
}
