/*
 * Holder that Jackson builds from a .kripkebuchi file through the annotated constructor, with each
 * JSON field mapped to one parameter. The fields are set once and only read afterwards.
 */
package obp2.language.buchikripke.runtime;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The content of a ".kripkebuchi" file: the model, the properties, and the product semantics.
 */
public class KripkeBuchiDescription {
    private final String modelPath;
    private final Map<String, String> properties;
    private final KripkeBuchiLanguageModule.Semantics semantics;

    public KripkeBuchiDescription(
            @JsonProperty("modelPath") String modelPath,
            @JsonProperty("properties") Map<String, String> properties,
            @JsonProperty("semantics") KripkeBuchiLanguageModule.Semantics semantics
    ) {
        this.modelPath = modelPath;
        // The map is stored as given, not copied.
        this.properties = properties;
        // A file with no semantics field gets SE_KRIPKE_TBA, so getSemantics never returns null.
        this.semantics = semantics == null ? KripkeBuchiLanguageModule.Semantics.SE_KRIPKE_TBA : semantics;
    }

    public String getModelPath() {
        return modelPath;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public KripkeBuchiLanguageModule.Semantics getSemantics() {
        return semantics;
    }
}
