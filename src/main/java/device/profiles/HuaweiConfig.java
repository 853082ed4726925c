/*
 * Default profile renamed and marked unrestricted; stays supported at level 1.
 */
package device.profiles;

public class HuaweiConfig extends DefaultConfig
{
	public HuaweiConfig()
	{
		platformName = "Huawei" ;
		restricted   = false    ;
	}
}
