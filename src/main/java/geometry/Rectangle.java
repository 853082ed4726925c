/*
 * Axis-aligned rectangle stored as an origin plus width and height, with edge, center and
 * containment queries, exact equality and a rounded copy. Only the two-point constructor
 * normalizes its input; the others store values as given, including negative sizes.
 */
package geometry;

final public class Rectangle
{    
    private double width;    
    private double height;    
    private double x;    
    private double y;    
    
    public static Rectangle empty()
    {
    	// Uses the width-height constructor, so origin and size are all zero.
    	return new Rectangle(0, 0);
    }
    
	public static Rectangle round(final Rectangle rectangle)
	{
		// Each of x, y, width and height is rounded on its own by adding 0.5 and truncating, e.g.
		// a width of 3.6 becomes 4.
		return new Rectangle((int)(rectangle.x + .5), (int)(rectangle.y + .5), (int)(rectangle.width + .5), (int)(rectangle.height + .5));
	}
	
    public boolean contains(final double x, final double y)
    {
        // Edges are inclusive, so a point on the right or bottom edge counts as inside.
        return x >= this.x && x <= this.x + width && y >= this.y && y <= this.y + height;
    }
    
	public double getBottom()
	{
		return y + height;
	}
    
    public Point2 getCenter()
    {
    	return new Point2(x + width / 2, y + height / 2);
    }
    
    public double getHeight()
    {
        return height;
    }

	public double getWidth()
    {
        return width;
    }
	
    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }
    
	public boolean hasArea()
	{
		return width > 0 && height > 0;
	}
    
    public Rectangle(final double width, final double height)
    {
        this.width = width;
        this.height = height;
    }
    
    public Rectangle(final Point2 location, final Point2 size)
    {
        // Both points are treated as opposite corners in either order: (5,1) and (2,4) give x 2, y
        // 1, width 3, height 3.
        x = Math.min(location.getX(), size.getX());
        y = Math.min(location.getY(), size.getY());
        width = Math.max(Math.max(location.getX(), size.getX()) - x, 0);
        height = Math.max(Math.max(location.getY(), size.getY()) - y, 0);
    }

    public Rectangle()
    {

    }

    public Rectangle(final double x, final double y, final double width, final double height)
    {
    	this.x = x;
    	this.y = y;
        this.width = width;
        this.height = height;
    }
    
    public Point2 getOrigin()
    {
        return new Point2(x, y);
    }
    
	public double getRight()
	{
		return x + width;
	}
        
    public boolean equals(final Object object)
	{
		if(!(object instanceof Rectangle))
			return false;
		
		if(object == this)
			return true;
		
		final Rectangle rectangle = (Rectangle)object;
		
		return rectangle.width == this.width && rectangle.height == this.height &&
			rectangle.x == this.x && rectangle.y == this.y;
	}
	
	@Override
	public String toString() {
		return String.format("X: %f, Y: %f, W: %f, H: %f", x, y, width, height);
	}
}
