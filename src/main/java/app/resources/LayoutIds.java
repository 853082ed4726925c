/*
 * Exposes one constant layout identifier, assigned in a static initializer block.
 */
package app.resources;

public final class LayoutIds
{
    public static final int layoutId;

    static {
        layoutId = 2130968781;
    }
}
