package app.config;

/**
 * Base of the configuration sections read from config.xml and properties.xml. A section with a child
 * element names it by getSettingsName(); the parsers look for that tag.
 */
public abstract class ConfigBase {

  public String getSettingsName() {
    return null;
  }

  public String getChildTag() {
    return this.getSettingsName();
  }
}
