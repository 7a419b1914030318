// Stand-in for the properties library (outside code that can't be had): LTL to Büchi automata.
package properties.PropositionalLogic.PropositionalLogicModel;

import java.util.Collection;

/**
 * A propositional formula over named atoms.
 */
public abstract class Expression {
    /**
     * Adds the names of the atoms this expression reads.
     */
    public abstract void collectAtoms(Collection<String> atoms);

    public static class Constant extends Expression {
        public final boolean value;

        public Constant(boolean value) {
            this.value = value;
        }

        @Override
        public void collectAtoms(Collection<String> atoms) {
        }
    }

    public static class Atom extends Expression {
        public final String name;

        public Atom(String name) {
            this.name = name;
        }

        @Override
        public void collectAtoms(Collection<String> atoms) {
            atoms.add(name);
        }
    }

    public static class Not extends Expression {
        public final Expression operand;

        public Not(Expression operand) {
            this.operand = operand;
        }

        @Override
        public void collectAtoms(Collection<String> atoms) {
            operand.collectAtoms(atoms);
        }
    }

    public static class And extends Expression {
        public final Expression left, right;

        public And(Expression left, Expression right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public void collectAtoms(Collection<String> atoms) {
            left.collectAtoms(atoms);
            right.collectAtoms(atoms);
        }
    }
}
