/*
 * DefaultConfig child set unrestricted and unsupported without using GenericGtConfig.
 */
package device.profiles;

public class SamsungGalaxyConfig extends DefaultConfig
{
	public SamsungGalaxyConfig()
	{
		platformName = "Samsung_Galaxy";
		restricted   = false ;
		supported    = false ;
	}
}
