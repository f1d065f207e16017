// Stand-in for the host game's Blocks (only the members the mod calls).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.Fluids;

/** Every block of the stand-in, registered as minecraft:<name> with its tags and block item. */
public final class Blocks {
    /**
     * In the game, block items are created in Items and tags come from data packs; this stub
     * registers each block's item alongside it and binds tags in code, inferring the pickaxe and
     * axe tags from tool need and sound.
     */
    private static final String SHOVEL = "minecraft:mineable/shovel", HOE = "minecraft:mineable/hoe",
            STONE_TIER = "minecraft:needs_stone_tool", IRON_TIER = "minecraft:needs_iron_tool",
            OVERWORLD_STONE = "minecraft:base_stone_overworld", NETHER_STONE = "minecraft:base_stone_nether",
            STONES = "c:stones", COBBLES = "c:cobblestones", ORES = "c:ores", LOGS = "minecraft:logs";

    public static final Block AIR = reg("air", Block.Properties.of(0).air());
    public static final Block STONE = reg("stone", rock(1.5f).drops("cobblestone", 1, 1), OVERWORLD_STONE, STONES);
    public static final Block GRANITE = reg("granite", rock(1.5f), OVERWORLD_STONE, STONES);
    public static final Block DIORITE = reg("diorite", rock(1.5f), OVERWORLD_STONE, STONES);
    public static final Block ANDESITE = reg("andesite", rock(1.5f), OVERWORLD_STONE, STONES);
    public static final Block TUFF = reg("tuff", rock(1.5f), OVERWORLD_STONE);
    public static final Block DEEPSLATE = reg("deepslate", rock(3).drops("cobbled_deepslate", 1, 1), OVERWORLD_STONE);
    public static final Block COBBLESTONE = reg("cobblestone", rock(2), COBBLES);
    public static final Block COBBLED_DEEPSLATE = reg("cobbled_deepslate", rock(3.5f), COBBLES);
    public static final Block BEDROCK = reg("bedrock", Block.Properties.of(-1).noDrops());
    public static final Block DIRT = reg("dirt", soft(0.5f, SoundType.GRAVEL), SHOVEL);
    public static final Block COARSE_DIRT = reg("coarse_dirt", soft(0.5f, SoundType.GRAVEL), SHOVEL);
    public static final Block GRASS_BLOCK = reg("grass_block", soft(0.6f, SoundType.GRASS).drops("dirt", 1, 1), SHOVEL);
    /**
     * Gravel always drops itself here, while the game's loot sometimes gives flint instead.
     */
    public static final Block GRAVEL = reg("gravel", new FallingBlock(soft(0.6f, SoundType.GRAVEL)), SHOVEL);
    public static final Block SAND = reg("sand", new FallingBlock(soft(0.5f, SoundType.SAND)), SHOVEL);
    public static final Block CLAY = reg("clay", soft(0.6f, SoundType.GRAVEL).drops("clay_ball", 4, 4), SHOVEL);
    public static final Block CALCITE = reg("calcite", rock(0.75f));
    public static final Block SMOOTH_BASALT = reg("smooth_basalt", rock(1.25f));
    public static final Block DRIPSTONE_BLOCK = reg("dripstone_block", rock(1.5f));
    public static final Block NETHERRACK = reg("netherrack", rock(0.4f), NETHER_STONE);
    public static final Block BASALT = reg("basalt", rock(1.25f), NETHER_STONE);
    public static final Block BLACKSTONE = reg("blackstone", rock(1.5f), NETHER_STONE);
    public static final Block END_STONE = reg("end_stone", rock(3));
    public static final Block OBSIDIAN = reg("obsidian", rock(50), "minecraft:needs_diamond_tool");
    public static final Block COAL_ORE = ore("coal", rock(3).drops("coal", 1, 1).xp(0, 2));
    public static final Block IRON_ORE = ore("iron", rock(3).drops("raw_iron", 1, 1), STONE_TIER);
    public static final Block COPPER_ORE = ore("copper", rock(3).drops("raw_copper", 2, 5), STONE_TIER);
    public static final Block GOLD_ORE = ore("gold", rock(3).drops("raw_gold", 1, 1), IRON_TIER);
    public static final Block REDSTONE_ORE = ore("redstone", rock(3).drops("redstone", 4, 5).xp(1, 5), IRON_TIER);
    public static final Block LAPIS_ORE = ore("lapis", rock(3).drops("lapis_lazuli", 4, 9).xp(2, 5), STONE_TIER);
    public static final Block DIAMOND_ORE = ore("diamond", rock(3).drops("diamond", 1, 1).xp(3, 7), IRON_TIER);
    public static final Block EMERALD_ORE = ore("emerald", rock(3).drops("emerald", 1, 1).xp(3, 7), IRON_TIER);
    public static final Block NETHER_QUARTZ_ORE = reg("nether_quartz_ore", rock(3).drops("quartz", 1, 1).xp(2, 5),
            ORES, "c:ores/quartz");
    public static final Block NETHER_GOLD_ORE = reg("nether_gold_ore", rock(3).drops("gold_nugget", 2, 6).xp(0, 1),
            ORES, "c:ores/gold");
    public static final Block OAK_LOG = reg("oak_log", wood(2), LOGS);
    public static final Block SPRUCE_LOG = reg("spruce_log", wood(2), LOGS);
    public static final Block BIRCH_LOG = reg("birch_log", wood(2), LOGS);
    public static final Block OAK_PLANKS = reg("oak_planks", wood(2));
    /**
     * Leaves drop nothing here, while the game's loot can give saplings and sticks.
     */
    public static final Block OAK_LEAVES = reg("oak_leaves", soft(0.2f, SoundType.GRASS).noDrops(),
            HOE, BlockTags.LEAVES.location().toString());
    public static final Block GLASS = reg("glass", soft(0.3f, SoundType.GLASS).noDrops());
    /**
     * Short grass drops nothing here, while the game can drop wheat seeds.
     */
    public static final Block SHORT_GRASS = reg("short_grass", soft(0, SoundType.GRASS).replaceable().noDrops());
    public static final Block WATER = reg("water", Block.Properties.of(100).fluid(Fluids.WATER));
    public static final Block LAVA = reg("lava", Block.Properties.of(100).fluid(Fluids.LAVA));
    public static final Block FIRE = reg("fire", Block.Properties.of(0).replaceable().noItem());
    public static final Block SOUL_FIRE = reg("soul_fire", Block.Properties.of(0).replaceable().noItem());
    public static final Block MAGMA_BLOCK = reg("magma_block", rock(0.5f));
    public static final Block CAMPFIRE = reg("campfire", wood(2).entity());
    public static final Block SOUL_CAMPFIRE = reg("soul_campfire", wood(2).entity());
    public static final Block POWDER_SNOW = reg("powder_snow", soft(0.25f, SoundType.SAND).passable().noDrops());
    public static final Block SWEET_BERRY_BUSH = reg("sweet_berry_bush",
            soft(0, SoundType.GRASS).passable().drops("sweet_berries", 1, 1));
    public static final Block CACTUS = reg("cactus", soft(0.4f, SoundType.GRASS));
    public static final Block WITHER_ROSE = reg("wither_rose", soft(0, SoundType.GRASS).passable());
    public static final Block SPAWNER = reg("spawner", rock(5).entity().noDrops());
    public static final Block TRIAL_SPAWNER = reg("trial_spawner", rock(50).entity().noDrops());
    public static final Block VAULT = reg("vault", rock(50).entity().noDrops());
    public static final Block BUDDING_AMETHYST = reg("budding_amethyst", rock(1.5f).noDrops());
    public static final Block REINFORCED_DEEPSLATE = reg("reinforced_deepslate", Block.Properties.of(55).noDrops());
    public static final Block END_PORTAL_FRAME = reg("end_portal_frame", Block.Properties.of(-1).noDrops());
    public static final Block CHEST = reg("chest", wood(2.5f).entity(), "c:chests");
    public static final Block BARREL = reg("barrel", wood(2.5f).entity(), "c:barrels");
    public static final Block RED_BED = reg("red_bed", soft(0.2f, SoundType.WOOD).entity(), "minecraft:beds");
    public static final Block OAK_DOOR = reg("oak_door", wood(3), "minecraft:doors");

    private Blocks() {
    }

    private static Block.Properties rock(float hardness) { return Block.Properties.of(hardness).tool(); }

    private static Block.Properties wood(float hardness) { return Block.Properties.of(hardness).sound(SoundType.WOOD); }

    private static Block.Properties soft(float hardness, SoundType sound) { return Block.Properties.of(hardness).sound(sound); }

    private static Block ore(String name, Block.Properties p, String... tiers) {
        Block b = reg(name + "_ore", p, ORES, "c:ores/" + name);
        for (String t : tiers) bind(t, b);
        return b;
    }

    private static Block reg(String name, Block.Properties p, String... tags) { return reg(name, new Block(p), tags); }

    /** Registers the block (and its item), binds the given tags and the tool tag its material implies. */
    private static Block reg(String name, Block b, String... tags) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        BuiltInRegistries.BLOCK.register(id, b);
        Block.Properties p = b.properties();
        if (p.item) BuiltInRegistries.ITEM.register(id, new BlockItem(b, new Item.Properties()));
        if (p.requiresTool) bind("minecraft:mineable/pickaxe", b);
        if (p.sound == SoundType.WOOD && !p.requiresTool) bind("minecraft:mineable/axe", b);
        for (String t : tags) bind(t, b);
        return b;
    }

    private static void bind(String tag, Block b) {
        BuiltInRegistries.BLOCK.bindTag(TagKey.create(Registries.BLOCK, ResourceLocation.tryParse(tag)), b);
    }
}
