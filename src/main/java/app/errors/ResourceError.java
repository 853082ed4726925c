/*
 * Error subclass with a message-only constructor, unchecked like ConfigError.
 */
package app.errors;

@SuppressWarnings ( "serial" )
public class ResourceError extends Error
{
	public ResourceError( String message )
	{
		super( message );
	}
}
