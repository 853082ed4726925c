/*
 * Renames the GenericGtConfig profile, keeping it unsupported at level 1.
 */
package device.profiles;

public class GalaxyI9000Config extends GenericGtConfig
{
	public GalaxyI9000Config()
	{
		platformName = "GT_I9000"     ;
	}
}
