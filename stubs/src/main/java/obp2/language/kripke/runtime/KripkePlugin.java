// Stand-in for a model-language plug-in (one a user would install beside the program): explicit
// Kripke structures written in JSON, ".kripke" files.
package obp2.language.kripke.runtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import obp2.runtime.core.ILanguageModule;
import obp2.runtime.core.ILanguagePlugin;
import obp2.runtime.core.LanguageModule;

/**
 * Reads {"initial": ["s0"], "states": {"s0": {"labels": ["a"], "next": ["s1"]}, ...}}.
 */
public class KripkePlugin implements ILanguagePlugin<URI, KripkeState, String, byte[]> {
    @Override
    public String getName() {
        return "Kripke";
    }

    @Override
    public String[] getExtensions() {
        return new String[] {".kripke"};
    }

    @Override
    public ILanguageModule<KripkeState, String, byte[]> getRuntime(URI model) {
        JsonNode root;
        try {
            root = new ObjectMapper().readTree(model.toURL());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, KripkeState> states = new LinkedHashMap<>();
        root.path("states").fields().forEachRemaining(field -> {
            KripkeState state = new KripkeState(field.getKey());
            field.getValue().path("labels").forEach(label -> state.labels.add(label.asText()));
            field.getValue().path("next").forEach(next -> state.next.add(next.asText()));
            states.put(state.name, state);
        });
        List<String> initial = new ArrayList<>();
        root.path("initial").forEach(name -> initial.add(name.asText()));
        KripkeRuntime runtime = new KripkeRuntime(states, initial);
        return new LanguageModule<>(runtime, runtime, null, runtime, runtime, null);
    }

    @Override
    public Function<URI, ILanguageModule<KripkeState, String, byte[]>> languageModuleFunction() {
        return this::getRuntime;
    }

    @Override
    public boolean isOmegaRegular() {
        return false;
    }
}
