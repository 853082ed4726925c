/*
 * Appends to the parent name, so platformName becomes SEMC_X10I; unrestricted.
 */
package device.profiles;

public class SemcX10iConfig extends SemcConfig
{
	public SemcX10iConfig()
	{
		platformName = platformName + "_X10I"  ;
		restricted   = false                   ;
	}
}
