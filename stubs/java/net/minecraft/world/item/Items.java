// Stand-in for the host game's Items (only the members the mod calls).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.Block;

/** The stand-in's plain items, tools and armor, registered as minecraft:<name> (block items come with Blocks). */
public final class Items {
    public static final Item AIR = reg("air", new Item(new Item.Properties()));
    public static final Item COAL = simple("coal");
    public static final Item RAW_IRON = simple("raw_iron");
    public static final Item RAW_COPPER = simple("raw_copper");
    public static final Item RAW_GOLD = simple("raw_gold");
    public static final Item REDSTONE = simple("redstone");
    public static final Item LAPIS_LAZULI = simple("lapis_lazuli");
    public static final Item DIAMOND = simple("diamond");
    public static final Item EMERALD = simple("emerald");
    public static final Item QUARTZ = simple("quartz");
    public static final Item GOLD_NUGGET = simple("gold_nugget");
    public static final Item IRON_INGOT = simple("iron_ingot");
    public static final Item GOLD_INGOT = simple("gold_ingot");
    public static final Item COPPER_INGOT = simple("copper_ingot");
    public static final Item CLAY_BALL = simple("clay_ball");
    public static final Item SWEET_BERRIES = simple("sweet_berries");
    public static final Item STICK = simple("stick");
    public static final Item WOODEN_PICKAXE = pickaxe("wooden", Tiers.WOOD);
    public static final Item STONE_PICKAXE = pickaxe("stone", Tiers.STONE);
    public static final Item IRON_PICKAXE = pickaxe("iron", Tiers.IRON);
    public static final Item GOLDEN_PICKAXE = pickaxe("golden", Tiers.GOLD);
    public static final Item DIAMOND_PICKAXE = pickaxe("diamond", Tiers.DIAMOND);
    public static final Item NETHERITE_PICKAXE = pickaxe("netherite", Tiers.NETHERITE);
    public static final Item WOODEN_SWORD = sword("wooden", Tiers.WOOD);
    public static final Item STONE_SWORD = sword("stone", Tiers.STONE);
    public static final Item IRON_SWORD = sword("iron", Tiers.IRON);
    public static final Item GOLDEN_SWORD = sword("golden", Tiers.GOLD);
    public static final Item DIAMOND_SWORD = sword("diamond", Tiers.DIAMOND);
    public static final Item NETHERITE_SWORD = sword("netherite", Tiers.NETHERITE);
    public static final Item WOODEN_AXE = axe("wooden", Tiers.WOOD);
    public static final Item STONE_AXE = axe("stone", Tiers.STONE);
    public static final Item IRON_AXE = axe("iron", Tiers.IRON);
    public static final Item GOLDEN_AXE = axe("golden", Tiers.GOLD);
    public static final Item DIAMOND_AXE = axe("diamond", Tiers.DIAMOND);
    public static final Item NETHERITE_AXE = axe("netherite", Tiers.NETHERITE);
    public static final Item IRON_SHOVEL = digger("iron_shovel", Tiers.IRON, "shovel");
    public static final Item DIAMOND_SHOVEL = digger("diamond_shovel", Tiers.DIAMOND, "shovel");
    public static final Item DIAMOND_HOE = digger("diamond_hoe", Tiers.DIAMOND, "hoe");
    public static final Item IRON_HELMET = armor("iron_helmet", EquipmentSlot.HEAD, 2, 165);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", EquipmentSlot.CHEST, 6, 240);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", EquipmentSlot.LEGS, 5, 225);
    public static final Item IRON_BOOTS = armor("iron_boots", EquipmentSlot.FEET, 2, 195);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", EquipmentSlot.HEAD, 3, 363);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", EquipmentSlot.CHEST, 8, 528);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", EquipmentSlot.LEGS, 6, 495);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", EquipmentSlot.FEET, 3, 429);

    private Items() {
    }

    private static Item simple(String name) { return reg(name, new Item(new Item.Properties())); }

    private static Item pickaxe(String material, Tier tier) { return digger(material + "_pickaxe", tier, "pickaxe"); }

    /**
     * Swords here mine every block at bare-hand speed; in the game they cut cobwebs fast.
     */
    private static Item sword(String material, Tier tier) { return reg(material + "_sword", new SwordItem(tier, new Item.Properties())); }

    private static Item axe(String material, Tier tier) {
        Item axe = digger(material + "_axe", tier, "axe");
        // Only axes are bound to an item tag in this stub; in the game pickaxes, shovels, hoes and
        // swords also belong to their tags, so is() with those tags is false here.
        BuiltInRegistries.ITEM.bindTag(ItemTags.AXES, axe);
        return axe;
    }

    private static Item digger(String name, Tier tier, String kind) {
        TagKey<Block> mineable = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("mineable/" + kind));
        return reg(name, new DiggerItem(tier, mineable, new Item.Properties()));
    }

    private static Item armor(String name, EquipmentSlot slot, int defense, int durability) {
        return reg(name, new ArmorItem(slot, defense, new Item.Properties().durability(durability)));
    }

    private static Item reg(String name, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
    }
}
