package auth;

/**
 * Where the users of a registry come from.
 */
public interface UserSource {
}
