/*
 * Two fixed integer identifiers exposed as public constants.
 */
package app.ids;

public final class ResourceIds {
    public final static int PRIMARY_ID = 2131362368;
    public final static int SECONDARY_ID = 2131362690;
}
