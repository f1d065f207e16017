// Stand-in for the host game's AttributeSupplier: the base attribute values of an entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Attribute, Double> values;

    private AttributeSupplier(Map<Attribute, Double> values) {
        this.values = Map.copyOf(values);
    }

    public static Builder builder() { return new Builder(); }

    /** The base value, or the attribute's default when this supplier does not list it. */
    public double getValue(Holder<Attribute> attribute) {
        Double v = values.get(attribute.value());
        return attribute.value().sanitizeValue(v != null ? v : attribute.value().getDefaultValue());
    }

    public boolean hasAttribute(Holder<Attribute> attribute) { return values.containsKey(attribute.value()); }

    public static class Builder {
        private final Map<Attribute, Double> values = new HashMap<>();

        public Builder add(Holder<Attribute> attribute) {
            return add(attribute, attribute.value().getDefaultValue());
        }

        public Builder add(Holder<Attribute> attribute, double value) {
            values.put(attribute.value(), value);
            return this;
        }

        public AttributeSupplier build() { return new AttributeSupplier(values); }
    }
}
