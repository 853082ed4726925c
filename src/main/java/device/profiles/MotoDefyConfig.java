/*
 * MotorolaConfig child, unrestricted; ConfigRegistry maps token MB525 to it.
 */
package device.profiles;

public class MotoDefyConfig extends MotorolaConfig
{
	public MotoDefyConfig()
	{
		platformName = "MOTO_DEFY";
		restricted   = false   ;
	}
}
