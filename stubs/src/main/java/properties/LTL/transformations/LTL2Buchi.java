// Stand-in for the properties library (outside code that can't be had): LTL to Büchi automata.
package properties.LTL.transformations;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ANTLRInputStream;

import properties.BuchiAutomata.BuchiAutomataModel.AcceptingState;
import properties.BuchiAutomata.BuchiAutomataModel.BuchiDeclaration;
import properties.BuchiAutomata.BuchiAutomataModel.GuardedTransition;
import properties.BuchiAutomata.BuchiAutomataModel.State;
import properties.PropositionalLogic.PropositionalLogicModel.Expression;
import properties.PropositionalLogic.transformations.PrettyPrinterInline;

/**
 * Reads "name = formula" lines and builds, for each, a Büchi automaton of the NEGATED formula: it
 * accepts exactly the runs that violate the property. The i-th transition of a run reads the i-th
 * valuation; the initial state has read nothing yet.
 */
public class LTL2Buchi {
    private final PrintWriter messages;

    public LTL2Buchi(PrintWriter messages) {
        this.messages = messages;
    }

    public BuchiDeclaration getBuchiDeclaration(String name, ANTLRInputStream text) {
        F formula = parse(text.toString()).get(name);
        if (formula == null) throw error("Unknown property '" + name + "'");
        return translate(name, formula);
    }

    public List<BuchiDeclaration> getBuchiDeclarations(ANTLRInputStream text) {
        List<BuchiDeclaration> result = new ArrayList<>();
        parse(text.toString()).forEach((name, formula) -> result.add(translate(name, formula)));
        return result;
    }

    public BuchiDeclaration getBuchiDeclaration(String text) {
        Map<String, F> declarations = parse(text);
        if (declarations.isEmpty()) throw error("No property declared");
        String last = new ArrayList<>(declarations.keySet()).get(declarations.size() - 1);
        return translate(last, declarations.get(last));
    }

    private IllegalArgumentException error(String message) {
        messages.println(message);
        messages.flush();
        return new IllegalArgumentException(message);
    }

    /** An LTL formula: op is ap (name set), true, false, !, &&, ||, X, U or R. */
    private record F(String op, F l, F r, String name) {
        F(String op, F l, F r) {
            this(op, l, r, null);
        }
    }

    private static final F TRUE = new F("true", null, null), FALSE = new F("false", null, null);

    // Parser -------------------------------------------------------------------------------------

    private static final Pattern TOKEN = Pattern.compile("\\s*(\\|\\||\\|[^|]*\\||\\w+|->|&&|\\[\\]|<>|[!()=]|\\S)");
    private List<String> tokens;
    private int pos;
    private Map<String, F> declared;

    /** The declarations in text order; a later one with the same name replaces the earlier one. */
    private Map<String, F> parse(String text) {
        declared = new LinkedHashMap<>();
        for (String line : text.split("\\R")) {
            if (line.isBlank()) continue;
            tokens = new ArrayList<>();
            Matcher m = TOKEN.matcher(line);
            while (m.find()) tokens.add(m.group(1));
            pos = 0;
            String name = next();
            if (!name.matches("\\w+") || !"=".equals(next())) throw syntax(pos - 1);
            F formula = implication();
            if (pos < tokens.size()) throw syntax(pos);
            declared.put(name, formula);
        }
        return declared;
    }

    private String next() {
        return pos < tokens.size() ? tokens.get(pos++) : null;
    }

    private boolean accept(String token) {
        if (pos < tokens.size() && tokens.get(pos).equals(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private IllegalArgumentException syntax(int at) {
        return error(at < tokens.size() ? "Syntax error at '" + tokens.get(at) + "'" : "Syntax error: unexpected end of line");
    }

    private F implication() {
        F left = or();
        return accept("->") ? new F("||", new F("!", left, null), implication()) : left;
    }

    private F or() {
        F left = and();
        while (accept("||")) left = new F("||", left, and());
        return left;
    }

    private F and() {
        F left = until();
        while (accept("&&")) left = new F("&&", left, until());
        return left;
    }

    private F until() {
        F left = unary();
        if (accept("U")) return new F("U", left, until());
        if (accept("R")) return new F("R", left, until());
        return left;
    }

    private F unary() {
        if (accept("!")) return new F("!", unary(), null);
        if (accept("X")) return new F("X", unary(), null);
        if (accept("[]")) return new F("R", FALSE, unary());
        if (accept("<>")) return new F("U", TRUE, unary());
        if (accept("(")) {
            F inner = implication();
            if (!accept(")")) throw syntax(pos);
            return inner;
        }
        String token = next();
        if (token == null) throw syntax(pos);
        if (token.length() > 1 && token.startsWith("|") && !token.equals("||")) {
            return new F("ap", null, null, token.substring(1, token.length() - 1).trim());
        }
        if (token.equals("true")) return TRUE;
        if (token.equals("false")) return FALSE;
        if (!token.matches("\\w+") || token.equals("U") || token.equals("R")) throw syntax(pos - 1);
        F formula = declared.get(token);
        if (formula == null) throw error("Unknown name '" + token + "'");
        return formula;
    }

    // Translation --------------------------------------------------------------------------------

    /** Negation normal form of f, or of !f when negate. */
    private static F nnf(F f, boolean negate) {
        switch (f.op) {
            case "!": return nnf(f.l, !negate);
            case "ap": return negate ? new F("!", f, null) : f;
            case "true": case "false": return f.op.equals("true") != negate ? TRUE : FALSE;
            case "X": return new F("X", nnf(f.l, negate), null);
            default:
                String op = !negate ? f.op : Map.of("&&", "||", "||", "&&", "U", "R", "R", "U").get(f.op);
                return new F(op, nnf(f.l, negate), nnf(f.r, negate));
        }
    }

    /** A finished tableau node: the formulas that hold now (old) and from the next step (next). */
    private record Node(Set<Integer> in, Set<F> old, Set<F> next) {
    }

    private List<Node> nodes;

    private static Set<F> with(Set<F> set, F... added) {
        Set<F> result = new LinkedHashSet<>(set);
        result.addAll(List.of(added));
        return result;
    }

    /** The tableau expansion of Gerth, Peled, Vardi and Wolper; node ids start at 1, 0 is init. */
    private void expand(Set<Integer> in, Set<F> todo, Set<F> old, Set<F> next) {
        if (todo.isEmpty()) {
            for (Node n : nodes) {
                if (n.old.equals(old) && n.next.equals(next)) {
                    n.in.addAll(in);
                    return;
                }
            }
            nodes.add(new Node(new LinkedHashSet<>(in), old, next));
            expand(new LinkedHashSet<>(List.of(nodes.size())), new LinkedHashSet<>(next), new LinkedHashSet<>(), new LinkedHashSet<>());
            return;
        }
        F f = todo.iterator().next();
        todo.remove(f);
        if (old.contains(f)) {
            expand(in, todo, old, next);
            return;
        }
        Set<F> old2 = with(old, f);
        switch (f.op) {
            case "false" -> { }
            case "ap", "!" -> {
                if (!old.contains(f.op.equals("!") ? f.l : new F("!", f, null))) expand(in, todo, old2, next);
            }
            case "true" -> expand(in, todo, old2, next);
            case "&&" -> expand(in, with(todo, f.l, f.r), old2, next);
            case "X" -> expand(in, todo, old2, with(next, f.l));
            case "||" -> {
                expand(in, with(todo, f.l), old2, next);
                expand(in, with(todo, f.r), old2, next);
            }
            case "U" -> {
                expand(in, with(todo, f.l), old2, with(next, f));
                expand(in, with(todo, f.r), old2, next);
            }
            default -> { // R
                expand(in, with(todo, f.r), old2, with(next, f));
                expand(in, with(todo, f.l, f.r), old2, next);
            }
        }
    }

    private static void untils(F f, Set<F> out) {
        if (f == null) return;
        if (f.op.equals("U")) out.add(f);
        untils(f.l, out);
        untils(f.r, out);
    }

    /** The conjunction of the literals of a node, or true. */
    private static Expression guard(Node n) {
        Expression guard = null;
        for (F f : n.old) {
            Expression literal = f.op.equals("ap") ? new Expression.Atom(f.name)
                    : f.op.equals("!") ? new Expression.Not(new Expression.Atom(f.l.name)) : null;
            if (literal != null) guard = guard == null ? literal : new Expression.And(guard, literal);
        }
        return guard == null ? new Expression.Constant(true) : guard;
    }

    private BuchiDeclaration translate(String name, F formula) {
        F negated = nnf(formula, true);
        nodes = new ArrayList<>();
        expand(new LinkedHashSet<>(List.of(0)), new LinkedHashSet<>(List.of(negated)), new LinkedHashSet<>(), new LinkedHashSet<>());

        // Generalized acceptance: for each a U b, the nodes that do not promise it or fulfil it.
        List<Set<Integer>> sets = new ArrayList<>();
        Set<F> us = new LinkedHashSet<>();
        untils(negated, us);
        if (us.isEmpty()) us.add(new F("U", TRUE, TRUE)); // in no node, so every node accepts
        for (F u : us) {
            Set<Integer> set = new TreeSet<>();
            for (int i = 0; i < nodes.size(); i++) {
                if (!nodes.get(i).old.contains(u) || nodes.get(i).old.contains(u.r)) set.add(i + 1);
            }
            sets.add(set);
        }

        // Degeneralization: a state is (node, index of the set awaited); reachable states only.
        int k = sets.size();
        List<List<Integer>> states = new ArrayList<>(List.of(List.of(0, 0)));
        List<int[]> edges = new ArrayList<>(); // from, to, target node
        for (int s = 0; s < states.size(); s++) {
            int q = states.get(s).get(0), i = states.get(s).get(1);
            int j = sets.get(i).contains(q) ? (i + 1) % k : i;
            for (int n = 1; n <= nodes.size(); n++) {
                if (!nodes.get(n - 1).in.contains(q)) continue;
                if (!states.contains(List.of(n, j))) states.add(List.of(n, j));
                edges.add(new int[] {s, states.indexOf(List.of(n, j)), n});
            }
        }
        boolean[] accepting = new boolean[states.size()];
        String[] guards = new String[edges.size()];
        for (int s = 0; s < states.size(); s++) accepting[s] = states.get(s).get(1) == 0 && sets.get(0).contains(states.get(s).get(0));
        for (int e = 0; e < edges.size(); e++) guards[e] = PrettyPrinterInline.print(guard(nodes.get(edges.get(e)[2] - 1)));

        // Merge the bisimilar states: same acceptance and the same guarded moves to merged states.
        int[] cls = new int[states.size()];
        int count = 0;
        while (true) {
            List<Set<String>> signatures = new ArrayList<>();
            for (int s = 0; s < states.size(); s++) {
                Set<String> signature = new TreeSet<>(List.of(cls[s] + (accepting[s] ? "!" : "")));
                for (int e = 0; e < edges.size(); e++) {
                    if (edges.get(e)[0] == s) signature.add(guards[e] + ">" + cls[edges.get(e)[1]]);
                }
                signatures.add(signature);
            }
            List<Set<String>> distinct = new ArrayList<>(new LinkedHashSet<>(signatures));
            for (int s = 0; s < states.size(); s++) cls[s] = distinct.indexOf(signatures.get(s));
            if (distinct.size() == count) break;
            count = distinct.size();
        }

        // The merged automaton, states named s0, s1... in breadth-first order from the initial one.
        List<State> result = new ArrayList<>();
        List<GuardedTransition> transitions = new ArrayList<>();
        Map<Integer, State> byClass = new HashMap<>();
        List<Integer> order = new ArrayList<>(List.of(0));
        Set<List<Object>> added = new LinkedHashSet<>();
        for (int o = 0; o < order.size(); o++) {
            int s = order.get(o);
            State from = byClass.computeIfAbsent(cls[s], c -> newState(result, accepting[s]));
            for (int e = 0; e < edges.size(); e++) {
                int[] edge = edges.get(e);
                if (edge[0] != s) continue;
                int t = edge[1];
                if (!byClass.containsKey(cls[t])) {
                    byClass.put(cls[t], newState(result, accepting[t]));
                    order.add(t);
                }
                if (added.add(List.of(from, byClass.get(cls[t]), guards[e]))) {
                    transitions.add(new GuardedTransition(from, byClass.get(cls[t]), guard(nodes.get(edge[2] - 1))));
                }
            }
        }
        return new BuchiDeclaration(name, result, result.get(0), transitions);
    }

    private static State newState(List<State> states, boolean accepting) {
        String name = "s" + states.size();
        State state = accepting ? new AcceptingState(name) : new State(name);
        states.add(state);
        return state;
    }
}
