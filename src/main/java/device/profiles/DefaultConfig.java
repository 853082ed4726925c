package device.profiles;

/**
 * Used for tokens the registry can't resolve; subclasses inherit these values and override them.
 */
public class DefaultConfig extends DeviceConfig
{
	public DefaultConfig()
	{
		// Any unknown hardware gets default config
		platformName = "DEFAULT_CONFIG";
		restricted   = false ;
		supported    = true  ;
		
		level = 1;
	}
}
