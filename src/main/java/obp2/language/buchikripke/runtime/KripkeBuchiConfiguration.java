/*
 * Pair of a Kripke configuration and a Büchi configuration, compared, hashed and printed by both
 * parts together.
 */
package obp2.language.buchikripke.runtime;

import java.util.Objects;

import obp2.core.IBuchiConfiguration;
import obp2.core.IConfiguration;

/**
 * A configuration of the Kripke-Büchi product: a Kripke part (null before the first step of the
 * state-only semantics) and a Büchi part.
 */
public class KripkeBuchiConfiguration implements IConfiguration {
    public IConfiguration kripke;
    public IBuchiConfiguration buchiState;

    /**
     * A shallow copy: the copy shares both part objects, but assigning a field of the copy leaves
     * the original unchanged.
     */
    public KripkeBuchiConfiguration createCopy() {
        KripkeBuchiConfiguration copy = new KripkeBuchiConfiguration();
        copy.kripke = kripke;
        copy.buchiState = buchiState;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KripkeBuchiConfiguration)) return false;
        KripkeBuchiConfiguration that = (KripkeBuchiConfiguration) o;
        // Objects.equals lets a null Kripke part equal another null one.
        return Objects.equals(kripke, that.kripke) && Objects.equals(buchiState, that.buchiState);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kripke, buchiState);
    }

    @Override
    public String toString() {
        // For example, (null, s0) before any Kripke step.
        return "(" + kripke + ", " + buchiState + ")";
    }
}
