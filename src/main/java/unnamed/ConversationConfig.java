package unnamed;

/**
 * Type-argument marker for the conversation screens; it has no members.
 */
public interface ConversationConfig {
}
