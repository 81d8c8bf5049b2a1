package unnamed;

/**
 * Type-argument marker for the base screens; it has no members.
 */
public interface xa {
}
