/*
 * Holds an axis-aligned box as public min and max coordinates, built from four floats or from two
 * corner points, plus a copy rounded to whole numbers.
 */
package geometry;

final public class Bounds
{
	public double maxY;
	public double minY;
	public double maxX;
	public double minX;

	public Bounds(final float minX, final float maxX, final float minY, final float maxY) 
	{
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
	}
	
	public static Bounds round(final Bounds bounds)
	{
		// Adds 0.5 then truncates, so 2.4 becomes 2 and 2.5 becomes 3.
		return new Bounds((int)(bounds.minX + .5), (int)(bounds.maxX + .5), (int)(bounds.minY + .5), (int)(bounds.maxY + .5));
	}

	public Bounds(final Point2 topLeft, final Point2 bottomRight)
	{
		this.minX = topLeft.getX();
		this.minY = topLeft.getY();
		this.maxX = bottomRight.getX();
		this.maxY = bottomRight.getY();
	}
}
