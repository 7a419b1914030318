// Stand-in for plug.utils (outside code that can't be had): shortest path with unit weights.
package plug.utils.graph.algorithms;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import plug.utils.graph.ISuccessorGraph;

public class DijkstraShortestPath {
    /**
     * Returns the vertices of a shortest path from one of the sources to the target, both ends
     * included, or an empty list when the target cannot be reached.
     */
    public <V> List<V> getShortestPath(ISuccessorGraph<V> graph, Collection<V> sources, V target) {
        // With unit weights, Dijkstra's order is the breadth-first order.
        Map<V, V> previous = new HashMap<>();
        Deque<V> queue = new ArrayDeque<>();
        for (V source : sources) {
            if (previous.putIfAbsent(source, source) == null) queue.add(source);
        }
        while (!queue.isEmpty()) {
            V current = queue.poll();
            if (current.equals(target)) {
                List<V> path = new ArrayList<>();
                for (V v = current; ; v = previous.get(v)) {
                    path.add(v);
                    if (previous.get(v) == v) break;
                }
                Collections.reverse(path);
                return path;
            }
            for (V next : graph.getSuccessors(current)) {
                if (previous.putIfAbsent(next, current) == null) queue.add(next);
            }
        }
        return new ArrayList<>();
    }
}
