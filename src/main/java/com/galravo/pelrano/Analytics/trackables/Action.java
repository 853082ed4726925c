/*
 * Immutable record of a user action, made of a name with an optional section, value and
 * description, and reported under the type "Action".
 */
package com.galravo.pelrano.Analytics.trackables;

public class Action implements ITrackable {

    private final String section;
    private final String name;
    private final String value;
    private final String description;

    public Action(String section, String name, String value, String description) {
        this.section = section;
        this.name = name;
        this.value = value;
        this.description = description;
    }

    /**
     * The shorter constructors fill missing fields with empty strings rather than null, so
     * trackers receive "" for them.
     */
    public Action(String section, String name, String value) {
        this(section, name, value, "");
    }

    /**
     * For example, new Action("menu", "open") gives value "" and description "".
     */
    public Action(String section, String name) {
        this(section, name, "");
    }

    /*
      Name of the action
     */
    public String getName()
    {
        return name;
    }

    /*
      Description of the click
     */
    public String getDescription()
    {
        return description;
    }

    // optional value
    public String getValue()
    {
        return value;
    }

    // optional section name
    public String getSection()
    {
        return section;
    }

    @Override
    public String getType() {
        return "Action";
    }
}
