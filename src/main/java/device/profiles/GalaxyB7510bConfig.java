/*
 * Keeps the GenericGtConfig profile but renames it and lowers level from 1 to 0.
 */
package device.profiles;

public class GalaxyB7510bConfig extends GenericGtConfig
{
	public GalaxyB7510bConfig()
	{
		platformName = "GT_B7510B"    ;
		level        = 0              ;
	}
}
