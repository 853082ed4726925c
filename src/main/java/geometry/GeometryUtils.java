/*
 * Static numeric helpers: tolerant double comparison, Euclidean distance, the bounding size of a
 * rotated rectangle, and fixed-tolerance tests for one and zero.
 */
package geometry;

import java.util.ArrayList;

final public class GeometryUtils
{
	public static boolean nearlyEquals(final double first, final double second)
	{
	    if (first == second) // shortcut, handles infinities
	        return true;

	    // tolerance scaled by the magnitudes of both values
	    final double maxError = (Math.abs(first) + Math.abs(second) + 10) * 2.22044604925031308e-09;
	    // The tolerance grows with the inputs: comparing 100 and 100.0000001 gives maxError of
	    // about 4.7e-7, so the 1e-7 gap counts as equal.
	    double dif = first - second;
	    return -maxError < dif && maxError > dif;
	}
	
	/**
	 * Argument order takes both x values first, then both y values, not one point then the other.
	 */
	public static double distance(final double x1, final double x2, final double y1, final double y2)
	{
		final double deltaX = x1 - x2;
		final double deltaY = y1 - y2;
		return Math.sqrt(deltaX * deltaX + deltaY * deltaY);
	}
	
	public static Size rotatedSize(final Size size, final double radians)
	{
		// The four corners of a rectangle anchored at the origin; rotating them about the origin
		// and taking their extent gives the axis-aligned size that encloses the rotated shape.
		final ArrayList<Point2> points = new ArrayList<Point2>();
		points.add(new Point2(0, 0));
		points.add(new Point2(size.getWidth(), 0));
		points.add(new Point2(size.getWidth(), size.getHeight()));
		points.add(new Point2(0, size.getHeight()));
		
		final double cos = Math.cos(radians);
		final double sin = Math.sin(radians);

		double minX = Double.MAX_VALUE;
		double maxX = Double.MIN_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = Double.MIN_VALUE;

		for(int i = 0; i < points.size(); i++)
		{
			final Point2 point = points.get(i);
			
			// rotate the corner by the given angle
			final double x = point.getX() * cos + point.getY() * sin;
			final double y = point.getX() * (-sin) + point.getY() * cos;

			if(x < minX)
				minX = x;

			if(x > maxX)
				maxX = x;
			
			if(y < minY)
				minY = y;
			
			if(y > maxY)
				maxY = y;
			
			points.set(i, new Point2(x, y));
		}
		
		final Size newSize = new Size(maxX - minX, maxY - minY);
		
		return newSize;
	}
	
	public static boolean isOne(final double D)
	{
		 // The tolerance is absolute, about 2.2e-8, not scaled like nearlyEquals.
		 return Math.abs(D - 1) < 2.22044604925031308e-08;
	}
	
	public static boolean isZero(final double D)
	{
		 return Math.abs(D) < 2.22044604925031308e-08;
	}
}
