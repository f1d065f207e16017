// Stand-in for the client's renderer factory and the context it receives.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        private final ModelManager modelManager;

        public Context(ModelManager modelManager) {
            this.modelManager = modelManager;
        }

        /**
         * Builds no geometry here and returns a part that only records its layer, whereas the
         * client bakes the part from loaded layer definitions.
         */
        public ModelPart bakeLayer(ModelLayerLocation layer) { return new ModelPart(layer); }

        public ModelManager getModelManager() { return modelManager; }
    }
}
