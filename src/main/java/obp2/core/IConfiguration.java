package obp2.core;

/**
 * A configuration (state) of a transition relation. Implementations define equals and hashCode,
 * since explorations and traces compare configurations by value.
 */
public interface IConfiguration {
}
