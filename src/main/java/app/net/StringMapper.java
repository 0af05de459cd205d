/*
 * Maps one string to another through a single map call.
 */
package app.net;

public interface StringMapper {
    String map(String in);
}
