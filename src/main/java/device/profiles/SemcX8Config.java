/*
 * Appends _X8 to SEMC, giving SEMC_X8, and sets restricted true.
 */
package device.profiles;

public class SemcX8Config extends SemcConfig
{
	public SemcX8Config()
	{
		platformName = platformName + "_X8"    ;
		restricted   = true                    ;
	}
}
