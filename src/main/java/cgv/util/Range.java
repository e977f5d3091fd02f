/*
 * Holds a mutable pair of numeric bounds, printed as <lo,hi>, for example <1,5>; no ordering
 * between them is checked.
 */
package cgv.util;

public class Range<T extends Number> {
	
	private T lo;
	private T hi;

	public Range(T min,T max)
	{
		setLo( min );
		setHi( max );
	}

	public void setLo( T lo )
	{
		this.lo = lo;
	}

	public T getLo()
	{
		return lo;
	}

	public void setHi( T hi )
	{
		this.hi = hi;
	}

	public T getHi()
	{
		return hi;
	}
	
	@Override
	public String toString()
	{
		return "<" +  lo.toString() + "," + hi.toString() + ">"; 
	}
}
