/*
 * Immutable 2D point of doubles, compared by exact coordinate equality and printed with six
 * decimals through String.format.
 */
package geometry;

final public class Point2
{
	private double x;
	private double y;	
	

	public Point2(){}

	public Point2(final double x, final double y)
	{
		this.x = x;
		this.y = y;
	}

	public Point2(final int x, final int y)
	{
		this.x = x;
		this.y = y;
	}
	public static Point2 zero()
	{
        // Fields default to 0, so this is the origin.
        return new Point2();
    }

    public double getX()
	{
        return x;
    }

    public double getY()
	{
        return y;
    }
	
	@Override
	public boolean equals(final Object object)
	{
		if(!(object instanceof Point2))
			return false;
		
		if(object == this)
			return true;
		
		final Point2 point2 = (Point2)object;
		
		// Exact double comparison, so points that differ only by rounding error are not equal.
		return point2.y == this.y && point2.x == this.x;
	}
	
	@Override
	public String toString() {
		return String.format("%f, %f", x, y);
	}
}
