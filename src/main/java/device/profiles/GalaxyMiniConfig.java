/*
 * Unrestricted GenericGtConfig profile whose platform name contains a space.
 */
package device.profiles;

public class GalaxyMiniConfig extends GenericGtConfig
{
	public GalaxyMiniConfig()
	{
		platformName = "Galaxy Mini"  ;
		restricted   = false          ;
	}
}
