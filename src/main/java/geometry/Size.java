/*
 * Width and height pair with factories for a zero size and a -1 by -1 size, and value equality on
 * exact doubles.
 */
package geometry;

final public class Size
{
    private double width;
    private double height;

    public Size(){}

    public Size(final double width, final double height)
    {
        this.width = width;
        this.height = height;
    }
    
    public static Size zero()
    {
    	return new Size(0, 0);
    }
    
    public static Size unknown()
    {
    	return new Size(-1, -1);
    }

	public double getHalfHeight()
	{
		// Plain division, so an odd or fractional height keeps its fraction: 5 gives 2.5.
		return height / 2;
	}

	public double getHalfWidth()
	{
		return width / 2;
	}
	
	public double getHeight()
	{
		return height;
	}
    
    public double getWidth()
    {
        return width;
    }
    
    @Override
	public boolean equals(final Object object)
    {
    	if(object instanceof Size)
    	{
    		final Size size = (Size)object;
    		return size.width == width && size.height == height;
    	}

    	// Any non-Size argument goes to Object.equals, which compares identity and so returns
    	// false here.
    	return super.equals(object);
    }
    }
