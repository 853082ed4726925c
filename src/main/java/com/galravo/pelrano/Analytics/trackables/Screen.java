package com.galravo.pelrano.Analytics.trackables;

/**
 * Stands in for the missing trackables.Screen that analytics.Analytics and the trackers use: an
 * analytics record of a screen being created or destroyed. Written from its callers, after
 * Action and Message.
 */
public class Screen implements ITrackable {

    /**
     * The lowercase string of each constant is what trackers report under "State".
     */
    public enum ScreenState {
        CREATED("created"),
        DESTROYED("destroyed");

        private final String state;
        ScreenState(String state)
        {
            this.state = state;
        }
        public String getState()
        {
            return this.state;
        }
    }

    private final ScreenState state;
    private final String name;
    private final String description;

    public Screen(ScreenState state, String name, String description) {
        this.state = state;
        this.name = name;
        this.description = description;
    }

    public ScreenState getState()
    {
        return state;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    public String getType() {
        return "Screen";
    }
}
