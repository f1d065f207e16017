/*
 * Draws the companion entity on the client with the player model and a 0.5 shadow radius. It adds
 * an armour layer baked from the player inner and outer armour layers. On each texture request it
 * resolves the entity's skin key through CompanionAppearance. register attaches this renderer to
 * the registered companion entity type.
 */
package pl.weltetec.aicompanion.client;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.registry.ModRegistries;

public final class CompanionRenderer extends HumanoidMobRenderer<CompanionEntity, PlayerModel<CompanionEntity>> {
  public CompanionRenderer(EntityRendererProvider.Context ctx) {
    // The false argument selects the wide-arm player model, so every skin, including the slim
    // "alex" texture, is drawn on wide arms.
    super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
    addLayer(new HumanoidArmorLayer<>(this,
        new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
        new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
        ctx.getModelManager()));
  }

  /** Client-only mod-bus listener: gives the companion entity this renderer. */
  public static void register(EntityRenderersEvent.RegisterRenderers event) {
    event.registerEntityRenderer(ModRegistries.COMPANION.get(), CompanionRenderer::new);
  }

  @Override
  public ResourceLocation getTextureLocation(CompanionEntity entity) {
    // The texture is looked up on every call, so a changed skin key shows without rebuilding the
    // renderer; an unknown key shows the default skin.
    return CompanionAppearance.texture(entity.getSkin());
  }
}
