/*
 * Parent whose name SemcX10iConfig and SemcX8Config extend by appending suffixes.
 */
package device.profiles;

public class SemcConfig extends DefaultConfig
{
	public SemcConfig()
	{
		platformName = "SEMC";
	}
}
