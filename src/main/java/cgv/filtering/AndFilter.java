/*
 * Passes an element only if every child filter passes it, and serializes the children inside an
 * and element.
 */
package cgv.filtering;

import cgv.datastructures.Element;

import java.util.Vector;

public class AndFilter extends CompositeFilter {
	AndFilter() {
		super();
	}
	
	AndFilter(CompositeFilter cf) {
		super(cf);
	}

	@Override
	public boolean canPass(Element element) {
		// Iterates a copy of the children; the first rejection ends the loop, and an empty list
		// lets every element pass.
		Vector<Filter> filters = new Vector<Filter>(getFilters());

		for (Filter f : filters) {
			if (!f.canPass(element))
				return false;
		}

		return true;
	}
	
	@Override
	public String toXML() {
		Vector<Filter> filters = new Vector<Filter>(getFilters());
		
		// collect filter XML elements
		StringBuilder sb = new StringBuilder();
		sb.append("<and>\n");
		for(Filter f : filters) {
			sb.append(f.toXML());
		}
		sb.append("</and>\n");
		
		return sb.toString();
	}
}
