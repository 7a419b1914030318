/*
 * Configuration that can tell whether it is an accepting state of a Büchi automaton.
 */
package obp2.core;

public interface IBuchiConfiguration extends IConfiguration {
    boolean isAccepting();
}
