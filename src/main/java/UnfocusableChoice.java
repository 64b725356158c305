import java.awt.Choice;

/**
 * An unfocusable Choice component
 */
public class UnfocusableChoice extends Choice {
    /** Return whether this component focussable. */
    public boolean isFocusTraversable() {
        // Returning false keeps this Choice out of keyboard focus traversal, so Tab moves past it.
        return false;
    }
}
