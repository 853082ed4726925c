/*
 * DefaultConfig child with its own name, unrestricted, for token XT910.
 */
package device.profiles;

public class MotorolaXt910Config extends DefaultConfig
{
	public MotorolaXt910Config()
	{
		platformName = "MOTOTOLA_XT910";
		restricted   = false           ;
	}
}
