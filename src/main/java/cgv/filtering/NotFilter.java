/*
 * Inverts its first child filter and serializes that child inside a not element.
 */
package cgv.filtering;

import cgv.datastructures.Element;

public class NotFilter extends CompositeFilter {
  NotFilter() {
    super();
  }

  NotFilter(CompositeFilter cf) {
    super(cf);
  }

  @Override
  public boolean canPass(Element element) {
    // Only the first child counts; with no children get(0) throws.
    return (!getFilters().get(0).canPass(element));
  }

  @Override
  public String toXML() {
    StringBuilder sb = new StringBuilder();
    sb.append("<not>\n");
    sb.append(getFilters().get(0).toXML());
    sb.append("</not>\n");

    return sb.toString();
  }
}
