/*
 * Default profile renamed and explicitly unrestricted; level stays 1.
 */
package device.profiles;

public class TctConfig extends DefaultConfig
{
	public TctConfig()
	{
		platformName =  "TCT" ;
		restricted   =  false ;
	}
}
