/*
 * GenericGtConfig child, unrestricted, mapped from registry token GT-S5660.
 */
package device.profiles;

public class SamsungGioConfig extends GenericGtConfig
{
	public SamsungGioConfig()
	{
		platformName = "Samsung GIO";
		restricted   = false     ;
	}
}
