/*
 * Marker action for the stuttering step, with one shared instance that is compared by identity.
 */
package obp2.language.buchikripke.runtime;

public class StutteringTransition {
	public static StutteringTransition instance = new StutteringTransition();
}
