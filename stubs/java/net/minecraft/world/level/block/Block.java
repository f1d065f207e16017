// Stand-in for the host game's Block (only the members the mod calls).
package net.minecraft.world.level.block;

import java.util.Comparator;
import java.util.Random;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Block implements ItemLike {
    private final Properties properties;
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        this.defaultState = new BlockState(this, properties);
    }

    public BlockState defaultBlockState() { return defaultState; }

    Properties properties() { return properties; }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath();
    }

    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    @Override public Item asItem() { return Item.byBlock(this); }

    /** Drops what the block yields (its loot: item and count range) as item entities at pos. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity,
                                     @Nullable Entity entity, ItemStack tool) {
        if (level.isClientSide) return;
        Properties p = state.getBlock().properties;
        if (p.noDrops) return;
        // The game rolls the block's loot table with the tool, so enchantments count; this stub
        // ignores tool, block entity and entity, dropping dropId or the block's item in
        // dropMin..dropMax, seeded by position and game time.
        Item item = p.dropId == null ? state.getBlock().asItem()
                : BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(p.dropId));
        if (item == null || item == Items.AIR) return;
        Random r = new Random(pos.asLong() * 31 + level.getGameTime());
        int count = p.dropMin + r.nextInt(p.dropMax - p.dropMin + 1);
        if (count > 0) popResource(level, pos, new ItemStack(item, count));
    }

    /** Spawns the stack as an item entity near the block centre, with the usual pickup delay. */
    private static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // The game checks the block-drop game rule and uses the level's random; here the offset is
        // fixed by position and game time.
        if (level.isClientSide || stack.isEmpty()) return;
        Random r = new Random(pos.asLong() ^ level.getGameTime());
        ItemEntity item = new ItemEntity(level, pos.getX() + 0.25 + r.nextDouble() * 0.5,
                pos.getY() + 0.25 + r.nextDouble() * 0.25, pos.getZ() + 0.25 + r.nextDouble() * 0.5, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    /** Experience from breaking: goes to the nearest player within 16 blocks (as the orbs would). */
    public void popExperience(ServerLevel level, BlockPos pos, int amount) {
        // The game spawns experience orbs; here the points go straight to the nearest living
        // player in a 16-block box, or are lost.
        if (amount <= 0) return;
        Vec3 c = Vec3.atCenterOf(pos);
        level.getEntitiesOfClass(Player.class, new AABB(pos).inflate(16), Player::isAlive).stream()
                .min(Comparator.comparingDouble(p -> p.position().distanceTo(c)))
                .ifPresent(p -> p.giveExperiencePoints(amount));
    }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? "?" : id) + "}";
    }

    /** What a block is made of: hardness, tool need, collision, fluid, sound, loot and experience. */
    public static class Properties {
        public float hardness;
        public boolean requiresTool;
        public boolean collision = true;
        public boolean replaceable;
        public boolean air;
        public boolean blockEntity;
        public Fluid fluid = Fluids.EMPTY;
        public SoundType sound = SoundType.STONE;
        public int xpMin;
        public int xpMax;
        @Nullable public String dropId;
        public int dropMin = 1;
        public int dropMax = 1;
        public boolean noDrops;
        public boolean item = true;

        public static Properties of(float hardness) {
            Properties p = new Properties();
            p.hardness = hardness;
            return p;
        }

        Properties tool() { requiresTool = true; return this; }

        Properties air() { air = true; noDrops = true; item = false; sound = SoundType.EMPTY; return replaceable(); }

        Properties passable() { collision = false; return this; }

        Properties replaceable() { replaceable = true; collision = false; return this; }

        Properties sound(SoundType s) { sound = s; return this; }

        Properties entity() { blockEntity = true; return this; }

        Properties noDrops() { noDrops = true; return this; }

        Properties drops(String id, int min, int max) { dropId = id; dropMin = min; dropMax = max; return this; }

        Properties xp(int min, int max) { xpMin = min; xpMax = max; return this; }

        Properties fluid(Fluid f) { fluid = f; noDrops = true; item = false; return replaceable(); }

        Properties noItem() { item = false; noDrops = true; return this; }
    }
}
