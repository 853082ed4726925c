/*
 * Renames the I9100 profile; restricted and supported flags carry over unchanged.
 */
package device.profiles;

public class GalaxyI9300Config extends GalaxyI9100Config
{
	public GalaxyI9300Config()
	{
		platformName = "GT_I9300"     ;
	}
}
