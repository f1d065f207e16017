// Stand-in for the client's baked model part; here it only remembers which layer it was baked from.
package net.minecraft.client.model.geom;

public record ModelPart(ModelLayerLocation layer) {}
