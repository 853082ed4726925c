/*
 * Extends the I9000 profile under a new name, marked unrestricted.
 */
package device.profiles;

public class GalaxyI9100Config extends GalaxyI9000Config
{
	public GalaxyI9100Config()
	{
		platformName = "GT_I9100"     ;
		restricted   = false          ;
	}
}
