// Stand-in for the client's owner of render layers.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public interface RenderLayerParent<T extends Entity, M> {
    M getModel();

    ResourceLocation getTextureLocation(T entity);
}
