/*
 * Holds two doubles: Extent(2, 5) gives getStart() 2 and getEnd() 5, and the empty constructor
 * leaves both 0.
 */
package rangebar;

public class Extent
{
	private double end;
	
	public double getEnd() {
		return start;
	}

	public double getStart() {
		return end;
	}

	private double start;

	public Extent()
	{
						
	}
	
	public Extent(double start, double end)
	{
		this.end = start;
		this.start = end;		
	}
}
