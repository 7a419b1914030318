/*
 * Holds a JSON-bound description of LTL properties, a map of names to expressions, plus the name
 * of the property to check. getPropertiesString turns the map back into text the LTL parser can
 * read.
 */
package obp2.language.buchi.runtime;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class BuchiResource {
    private final Map<String, String> properties;
    private final String propertyName;

    /**
     * Jackson calls this constructor, matching the JSON keys named in the annotations.
     */
    public BuchiResource(
            @JsonProperty("properties") Map<String, String> properties,
            @JsonProperty("propertyName") String propertyName
    ) {
        this.properties = properties;
        this.propertyName = propertyName;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Writes one "name = expression" line per entry in the map's iteration order; for example
     * {"p": "[] a"} gives "p = [] a\n", and an empty map gives an empty string.
     */
    public String getPropertiesString() {
        StringBuilder ltl = new StringBuilder();
        getProperties().forEach((name, expression) -> {
            ltl.append(name);
            ltl.append(" = ");
            ltl.append(expression);
            ltl.append("\n");
        });
        return ltl.toString();
    }
}
