package cgv.filtering;

import cgv.datastructures.Element;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Static filter factory
 *
 */
public class FilterFactory {
	/**
	 * Returns a new threshold filter
	 * @param attr attribute that should be used for threshold comparison
	 * @param pred comparison predicate
	 * @param thres threshold
	 * @return new threshold filter
	 */
	public static ThresholdFilter newThresholdFilter(String attr, ThresholdFilter.Predicate pred, Number thres) {
		return new ThresholdFilter(attr, pred, thres);
	}
	
	/**
	 * Returns a new range filter
	 * @param attr attribute that should be used for range comparison
	 * @param low lower end of the range
	 * @param high higher end of the range
	 * @return
	 */
	public static RangeFilter newRangeFilter(String attr,Number low,Number high) {
		return new RangeFilter(attr, low, high);
	}
	
	/**
	 * Returns a new label filter.
	 * @param pat pattern for filtering
	 * @return
	 */
	public static LabelFilter newLabelFilter(String pat) {
		return new LabelFilter(pat);
	}
	
	/** 
	 * Returns a new or filter.
	 * @return
	 */
	public static OrFilter newOrFilter() {
		return new OrFilter();
	}
	
	/**
	 * Returns a new and filter.
	 * @return
	 */
	public static AndFilter newAndFilter() {
		return new AndFilter();
	}
	
	/**
	 * Returns a new not filter.
	 * @return
	 */
	public static NotFilter newNotFilter() {
		return new NotFilter();
	}
	
	/**
	 * Returns an OrFilter which is the combination of a List of filters
	 * @param filters
	 * @return
	 */
	public static OrFilter orOf(List<Filter> filters) {
		OrFilter or = new OrFilter();
		for(Filter f : filters)
			or.addFilter(f);
		
		return or;
	}
	
	/**
	 * Returns an AndFilter which is the combination of a List of filters
	 * @param filters
	 * @return
	 */
	public static AndFilter andOf(List<Filter> filters) {
		AndFilter and = new AndFilter();
		for(Filter f : filters)
			and.addFilter(f);
		
		return and;
	}

	/** 
	 * Returns a NotFilter Wrapping the given filter.
	 * @param f
	 * @return
	 */
	public static NotFilter notOf(Filter f) {
		NotFilter not = new NotFilter();
		not.addFilter(f);
		return not;
	}
	
	/**
	 * Returns a new copy of the given filter hierarchy.
	 * @param f
	 * @return
	 */
	public static Filter copyOf(Filter f) {
		// ThresholdFilter
		if(f instanceof ThresholdFilter) {
			ThresholdFilter tf = (ThresholdFilter) f;
			return new ThresholdFilter(tf);
		}
		
		// RangeFilter
		if(f instanceof RangeFilter) {
			RangeFilter rf = (RangeFilter) f;
			return new RangeFilter(rf);
		}
		
		// LabelFilter
		if(f instanceof LabelFilter) {
			LabelFilter lf = (LabelFilter) f;
			return new LabelFilter(lf);
		}
		
		// AndFilter
		if(f instanceof AndFilter) {
			CompositeFilter cf = (CompositeFilter) f;
			return new AndFilter(cf);
		}
		
		// OrFilter
		if(f instanceof OrFilter) {
			CompositeFilter cf = (CompositeFilter) f;
			return new OrFilter(cf);
		}
		
		// NotFilter
		if(f instanceof NotFilter) {
			CompositeFilter cf = (CompositeFilter) f;
			return new NotFilter(cf);
		}
		
		return null;
	}
	
	/**
	 * Writes a filter to a file.
	 * @param filter
	 * @param file
	 * @return whether the filter was written
	 */
	public static <T extends Element> boolean toFile(Filter filter,File file) {
		// try to write to file
		PrintStream out = null;
		try {
			out = new PrintStream(file);
			out.print(filter.toXML());
			out.close();
			return !out.checkError();
		} 
		catch (FileNotFoundException e) {
			Logger.getLogger("cgv").log(Level.SEVERE,"Writing filter to file '"+file+"' failed.",e);
			return false;
		}
	}
	
	/**
	 * Loads a filter from a URL.
	 * @param f
	 * @return
	 */
	public static Filter fromFile(URL f) {
		// get sax parser
		SAXParserFactory factory = SAXParserFactory.newInstance();
		
		// create input stream and filter root (need to be final)
		InputStream inStream = null;
		// A one-element array, because the anonymous handler can only capture effectively final
		// locals.
		final Filter[] filterRoot = new Filter[] {null};
		
		try {
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			 // open stream and parse, catch exceptions
			inStream = f.openStream();
			SAXParser sax = factory.newSAXParser();
			sax.parse(inStream, new DefaultHandler() {
				// Holds only the open and/or/not elements. Leaf filters are attached to the top of
				// the stack but never pushed, so their tags need no pop.
				Stack<Filter> filterStack = new Stack<Filter>();
				public void startElement(String uri, String localName, String qName,
                      Attributes attributes) throws SAXException {
					
					Filter filter = null;
					
					// create filter objects
					if(qName.equals("and")) {
						filter = FilterFactory.newAndFilter();
						// Attaching through addFilter also registers the parent as a change
						// listener.
						if(!filterStack.isEmpty() && filterStack.peek() instanceof CompositeFilter)
							((CompositeFilter) filterStack.peek()).addFilter(filter);
						filterStack.push(filter);
					}
					else if(qName.equals("or")) {
						filter = FilterFactory.newOrFilter();
						if(!filterStack.isEmpty() && filterStack.peek() instanceof CompositeFilter)
							((CompositeFilter) filterStack.peek()).addFilter(filter);
						filterStack.push(filter);
					}
					else if(qName.equals("not")) {
						filter = FilterFactory.newNotFilter();
						if(!filterStack.isEmpty() && filterStack.peek() instanceof CompositeFilter)
							((CompositeFilter) filterStack.peek()).addFilter(filter);
						filterStack.push(filter);
					}
					else if(qName.equals("threshold")) {
						String attr = attributes.getValue("attribute");
						// The name must match an enum constant exactly, or Enum.valueOf throws and
						// the whole load returns null.
						ThresholdFilter.Predicate pred = Enum.valueOf(ThresholdFilter.Predicate.class, attributes.getValue("predicate"));
						Number thres = Float.parseFloat(attributes.getValue("threshold"));
						
						filter = FilterFactory.newThresholdFilter(attr,pred,thres);
						if(!filterStack.isEmpty() && filterStack.peek() instanceof CompositeFilter)
							((CompositeFilter) filterStack.peek()).addFilter(filter);
						
					}
					else if(qName.equals("range")) {
						String attr = attributes.getValue("attribute");
						Number low = Float.parseFloat(attributes.getValue("low"));
						Number high = Float.parseFloat(attributes.getValue("high"));
						
						filter = FilterFactory.newRangeFilter(attr, low, high);
						if(!filterStack.isEmpty() && filterStack.peek() instanceof CompositeFilter)
							((CompositeFilter) filterStack.peek()).addFilter(filter);
					}
					else if(qName.equals("label")) {
						String pat = attributes.getValue("pattern");
						
						filter = FilterFactory.newLabelFilter(pat);
						if(!filterStack.isEmpty() && filterStack.peek() instanceof CompositeFilter)
							((CompositeFilter) filterStack.peek()).addFilter(filter);
					} 
					
					// set the filter root if not yet set
					if(filterRoot[0]==null)
						filterRoot[0] = filter;
				}	
				public void endElement(String uri, String localName, String qName) 
				throws SAXException { 
					// pop composite filters
					if(qName.equals("and") || qName.equals("or") || qName.equals("not"))
						filterStack.pop();
				}
			}); // end parser
			
			// close stream
			inStream.close();
		} 
		catch (Exception e) {
			Logger.getLogger("cgv").log(Level.SEVERE,"Loading filter from file '"+f+"' failed.",e);
			// a stream left open by a failed parse is closed
			if (inStream != null) try { inStream.close(); } catch (IOException ce) {}
			return null;
		} 

		// return final filter
		return filterRoot[0];
	}
}
