/*
 * MotorolaConfig child, unrestricted, whose name equals its registry token.
 */
package device.profiles;

public class MotoHebrConfig extends MotorolaConfig
{
	public MotoHebrConfig()
	{
		platformName = "MOTO_HEBR"  ;
		restricted   = false        ;
	}
}
