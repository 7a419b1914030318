/*
 * Single-method contract that gives a module's proposition names as a list.
 */
package obp2.runtime.core;

import java.util.List;

/**
 * Lists the atomic propositions a module reads.
 */
public interface IAtomicPropositionsProvider {
    List<String> getAtomicPropositions();
}
