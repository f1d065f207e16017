/*
 * Maps a companion's skin key to a client texture. Three skins come from the mod's own texture
 * folder and two are the built-in player skins; any key not in the table gets the default texture.
 */
package pl.weltetec.aicompanion.client;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Translates the server-side skin key into a client texture; unknown keys
 * fall back to the default skin.
 */
public final class CompanionAppearance {
  private static final ResourceLocation DEFAULT = own("default");
  private static final Map<String, ResourceLocation> SKINS = Map.of(
      "default", DEFAULT,
      "wise_one", own("wise_one"),
      "orin", own("orin"),
      "steve", ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"),
      "alex", ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png"));

  private CompanionAppearance() {}

  /**
   * Builds "ai_companion:textures/entity/companion/<name>.png"; for example "orin" gives
   * textures/entity/companion/orin.png.
   */
  private static ResourceLocation own(String name) {
    return ResourceLocation.fromNamespaceAndPath("ai_companion", "textures/entity/companion/" + name + ".png");
  }

  /**
   * A lookup in the fixed table, with the default skin as the fallback.
   */
  public static ResourceLocation texture(String skin) {
    return SKINS.getOrDefault(skin, DEFAULT);
  }
}
