/*
 * Profile named ACE: unrestricted, and unsupported through its GenericGtConfig parent.
 */
package device.profiles;

public class AceConfig extends GenericGtConfig
{
	public AceConfig()
	{
		platformName = "ACE";
		restricted   = false;
	}
}
