/*
 * Defines a persistent, owner-bound mob that fights, mines with the best available tool and
 * carries a 27-slot inventory. Server-side behaviour is delegated to a lazily created
 * CompanionBrain, which is ticked from the AI step and notified on add, removal, hurt and death.
 * Brain data read from NBT before the brain exists is parked in pendingBrainData and applied when
 * brain() first builds it. The owner UUID drives claiming, allegiance, damage immunity and who may
 * hand over or take back items. Status text and skin are synced entity data, so clients can read
 * them without a brain.
 */
package pl.weltetec.aicompanion.entity;

import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;

import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.command.CompanionService;
import pl.weltetec.aicompanion.entity.goal.DefendOwnerTargetGoal;
import pl.weltetec.aicompanion.entity.goal.GuardHostilesTargetGoal;
import pl.weltetec.aicompanion.entity.goal.RetaliateTargetGoal;
import pl.weltetec.aicompanion.entity.goal.RetreatGoal;
import pl.weltetec.aicompanion.selftest.SelfTest;

/**
 * The companion itself. A tamed, persistent pathfinder mob with a 27-slot inventory,
 * melee combat, and an attached {@link CompanionBrain} that runs the autonomous tasks.
 */
public class CompanionEntity extends PathfinderMob implements OwnableEntity, InventoryCarrier {

    /**
     * Key of the compound that holds the brain's saved state inside the entity tag.
     */
    public static final String NBT_KEY = "AiCompanion";

    /**
     * Synced to clients; starts as the empty string and is written through setStatusText.
     */
    private static final EntityDataAccessor<String> DATA_STATUS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    /**
     * Synced skin id, "default" until set; values loaded from NBT are checked against
     * CompanionSkins first.
     */
    private static final EntityDataAccessor<String> DATA_SKIN =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);

    /**
     * Holds what the companion collects or is given; it is written to and read from the entity tag
     * and emptied onto the ground in dropEquipment.
     */
    private final SimpleContainer inventory = new SimpleContainer(27);

    /**
     * Null means unclaimed, which lets the next player who interacts try to claim the companion.
     */
    @Nullable
    private UUID ownerUuid;
    /**
     * Built only on the server, on the first call to brain(); remove() reads this field directly
     * so that a brain is never created just to be told about removal.
     */
    @Nullable
    private CompanionBrain brain;
    /**
     * Brain state read from NBT before the brain was built; it is consumed once by brain() and
     * copied back out by addAdditionalSaveData if the brain still does not exist.
     */
    @Nullable
    private CompoundTag pendingBrainData;

    /** When on, the companion picks up nearby item entities. */
    private boolean collectingItems;

    public CompanionEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // The companion is never despawned for distance; removeWhenFarAway and
        // shouldDespawnInPeaceful agree with this.
        this.setPersistenceRequired();
        // Vanilla loot pickup is switched off; items are instead gathered by collectNearbyItems
        // every fifth server tick while collecting is on.
        this.setCanPickUpLoot(false);
        if (this.getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
            nav.setCanPassDoors(true);
            nav.setCanFloat(true);
        }
        // A malus of -1 makes a node type impassable, so lava, fire, other damaging blocks and
        // powder snow are never routed through, while danger zones and water are only penalised.
        this.setPathfindingMalus(PathType.LAVA, -1.0F);
        this.setPathfindingMalus(PathType.DAMAGE_FIRE, -1.0F);
        this.setPathfindingMalus(PathType.DANGER_FIRE, 16.0F);
        this.setPathfindingMalus(PathType.DAMAGE_OTHER, -1.0F);
        this.setPathfindingMalus(PathType.DANGER_OTHER, 16.0F);
        this.setPathfindingMalus(PathType.POWDER_SNOW, -1.0F);
        this.setPathfindingMalus(PathType.WATER, 4.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // STEP_HEIGHT 1.0 lets the companion walk up full blocks without jumping.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.SAFE_FALL_DISTANCE, 4.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATUS, "");
        builder.define(DATA_SKIN, "default");
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win, so floating and retreating take precedence over melee, and melee
        // takes precedence over door opening and idle looking.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new RetreatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15, true));
        this.goalSelector.addGoal(5, new OpenDoorGoal(this, true));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));

        // Retaliation against an attacker outranks defending the owner, which outranks guarding
        // against hostiles.
        this.targetSelector.addGoal(1, new RetaliateTargetGoal(this));
        this.targetSelector.addGoal(2, new DefendOwnerTargetGoal(this));
        this.targetSelector.addGoal(3, new GuardHostilesTargetGoal(this));
    }

    // ---------------------------------------------------------------- brain

    @Nullable
    public CompanionBrain brain() {
        // On the client no brain is ever built, so every caller must handle null there.
        if (this.brain == null && !(this.level() instanceof ServerLevel)) {
            return null;
        }
        if (this.brain == null) {
            this.brain = new CompanionBrain(this);
            if (this.pendingBrainData != null) {
                // Saved state is applied exactly once and then dropped, so a later brain() call
                // cannot reload stale data over the live brain.
                this.brain.load(this.pendingBrainData);
                this.pendingBrainData = null;
            }
        }
        return this.brain;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        CompanionBrain b = brain();
        if (b != null) {
            b.tick();
        }
        // Collection runs every fifth tick, e.g. at tickCount 0, 5 and 10, rather than on every
        // tick.
        if (collectingItems && this.tickCount % 5 == 0) {
            collectNearbyItems();
        }
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // On the server this call builds the brain if needed, so any pending NBT data is loaded
        // before the brain hears of its addition.
        CompanionBrain b = brain();
        if (b != null) {
            b.onAddedToLevel();
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        CompanionBrain b = this.brain;
        if (b != null && !this.level().isClientSide) {
            b.onRemoved(reason);
        }
        super.remove(reason);
    }

    // ---------------------------------------------------------------- ownership

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return this.ownerUuid;
    }

    public void setOwnerUUID(@Nullable UUID uuid) {
        this.ownerUuid = uuid;
    }

    @Nullable
    public ServerPlayer getOwnerPlayer() {
        // Returns null when the owner is offline or the level is client-side, except in self-test
        // mode.
        if (this.ownerUuid != null && this.level() instanceof ServerLevel sl) {
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(this.ownerUuid);
            // In self-test mode an offline owner is replaced by a fake player.
            if (p == null && SelfTest.enabled()) {
                p = SelfTest.fakeOwner(this.ownerUuid);
            }
            return p;
        }
        return null;
    }

    public boolean isOwnedBy(Entity entity) {
        // False for a null entity and for an unclaimed companion, whatever the entity is.
        return entity != null && this.ownerUuid != null && this.ownerUuid.equals(entity.getUUID());
    }

    // ---------------------------------------------------------------- status / skin

    public void setStatusText(String s) {
        // The string is compared first so an unchanged status is not written again; s must not be
        // null.
        if (!s.equals(this.entityData.get(DATA_STATUS))) {
            this.entityData.set(DATA_STATUS, s);
        }
    }

    public String getStatusText() {
        return this.entityData.get(DATA_STATUS);
    }

    public String getSkin() {
        return this.entityData.get(DATA_SKIN);
    }

    public void setSkin(String skin) {
        this.entityData.set(DATA_SKIN, skin);
    }

    // ---------------------------------------------------------------- inventory

    @Override
    public SimpleContainer getInventory() {
        return this.inventory;
    }

    /** Number of empty inventory slots. */
    public int freeSlots() {
        int n = 0;
        for (int i = 0; i < this.inventory.getContainerSize(); i++) {
            if (this.inventory.getItem(i).isEmpty()) {
                n++;
            }
        }
        return n;
    }

    public void setCollectingItems(boolean b) {
        this.collectingItems = b;
    }

    public boolean isCollectingItems() {
        return this.collectingItems;
    }

    /**
     * Picks up loose item entities within 1.5 blocks that the inventory has room for.
     *
     * @return the number of items taken
     */
    public int collectNearbyItems() {
        int picked = 0;
        // Only live items past their pickup delay and with a non-empty stack within 1.5 blocks of
        // the bounding box are considered.
        for (ItemEntity ie : this.level().getEntitiesOfClass(ItemEntity.class,
                this.getBoundingBox().inflate(1.5),
                e -> e.isAlive() && !e.hasPickUpDelay() && !e.getItem().isEmpty())) {
            int before = ie.getItem().getCount();
            // Stacks for which the inventory has no room at all are skipped, but a partial fit is
            // still picked up.
            if (!this.inventory.canAddItem(ie.getItem())) {
                continue;
            }
            InventoryCarrier.pickUpItem(this, this, ie);
            // A fully absorbed item entity is no longer alive, so it counts as 0 left; e.g. a
            // stack of 64 of which 40 fit leaves 24, adding 40 to picked.
            int after = ie.isAlive() ? ie.getItem().getCount() : 0;
            picked += before - after;
        }
        return picked;
    }

    @Override
    public boolean wantsToPickUp(ItemStack stack) {
        // Vanilla pickup paths ask this first; they only accept items while collecting is on and
        // there is room.
        return this.collectingItems && this.inventory.canAddItem(stack);
    }

    @Override
    protected void pickUpItem(ItemEntity itemEntity) {
        InventoryCarrier.pickUpItem(this, this, itemEntity);
    }

    /**
     * Sums stack sizes rather than slots, so two stacks of 32 matching items give 64.
     */
    public int countItems(Predicate<ItemStack> pred) {
        int n = 0;
        for (int i = 0; i < this.inventory.getContainerSize(); i++) {
            ItemStack s = this.inventory.getItem(i);
            if (!s.isEmpty() && pred.test(s)) {
                n += s.getCount();
            }
        }
        return n;
    }

    /**
     * Moves the fastest usable tool for the target block into the main hand, swapping the
     * held item back into the inventory. Tools with {@code minDurability} or fewer uses left
     * are skipped.
     *
     * @return the tool to break the block with, or EMPTY if no usable tool is available
     */
    public ItemStack equipBestToolFor(BlockState state, int minDurability) {
        ItemStack held = this.getMainHandItem();
        int bestSlot = -1;
        // The held item sets the bar and a replacement must be strictly faster; -1 means the held
        // item is unusable, so any usable tool in the inventory beats it.
        float bestSpeed = usable(held, state, minDurability) ? held.getDestroySpeed(state) : -1.0F;
        for (int i = 0; i < this.inventory.getContainerSize(); i++) {
            ItemStack s = this.inventory.getItem(i);
            if (usable(s, state, minDurability) && s.getDestroySpeed(state) > bestSpeed) {
                bestSpeed = s.getDestroySpeed(state);
                bestSlot = i;
            }
        }
        if (bestSlot >= 0) {
            ItemStack tool = this.inventory.getItem(bestSlot);
            // Swapping puts the old held item into the tool's slot, so nothing is lost and no free
            // slot is needed.
            this.inventory.setItem(bestSlot, held);
            this.setItemSlot(EquipmentSlot.MAINHAND, tool);
            return tool;
        }
        // With no better tool, the held item is returned if usable, otherwise EMPTY while it stays
        // in the hand.
        return bestSpeed >= 0.0F ? held : ItemStack.EMPTY;
    }

    /** Whether a candidate tool can break {@code state} without losing its drop. */
    private static boolean usable(ItemStack s, BlockState state, int minDurability) {
        if (s.isEmpty()) {
            return false;
        }
        // Remaining uses are max minus damage; e.g. 250 max with 245 damage leaves 5, which is
        // rejected when minDurability is 5 or more.
        if (s.isDamageableItem() && s.getMaxDamage() - s.getDamageValue() <= minDurability) {
            return false;
        }
        if (state.requiresCorrectToolForDrops()) {
            return s.isCorrectToolForDrops(state);
        }
        // For blocks that drop without the right tool, a tool only counts if its speed exceeds
        // 1.0, so items with no speed bonus for the block are not equipped.
        return s.getDestroySpeed(state) > 1.0F;
    }

    /** Moves the best weapon found in the inventory to the main hand. */
    public void equipBestWeapon() {
        ItemStack held = this.getMainHandItem();
        int bestSlot = -1;
        // The held weapon's score is the baseline and an empty hand scores 0, so only an item
        // scoring strictly higher is swapped in.
        double best = weaponScore(held);
        for (int i = 0; i < this.inventory.getContainerSize(); i++) {
            double score = weaponScore(this.inventory.getItem(i));
            if (score > best) {
                best = score;
                bestSlot = i;
            }
        }
        if (bestSlot >= 0) {
            ItemStack weapon = this.inventory.getItem(bestSlot);
            this.inventory.setItem(bestSlot, held);
            this.setItemSlot(EquipmentSlot.MAINHAND, weapon);
        }
    }

    private static double weaponScore(ItemStack s) {
        if (s.isEmpty()) {
            return 0.0;
        }
        // Three or fewer remaining uses scores 0, so such an item can never replace anything.
        if (s.isDamageableItem() && s.getMaxDamage() - s.getDamageValue() <= 3) {
            return 0.0; // don't equip a weapon that's about to break
        }
        if (s.getItem() instanceof SwordItem sw) {
            // Swords rank above axes, and axes above other tiered tools; e.g. a sword scores 10
            // plus its tier's damage bonus, an axe of the same tier 8 plus that bonus.
            return 10.0F + sw.getTier().getAttackDamageBonus();
        }
        if (s.getItem() instanceof DiggerItem d && s.is(ItemTags.AXES)) {
            return 8.0F + d.getTier().getAttackDamageBonus();
        }
        if (s.getItem() instanceof TieredItem t) {
            return 2.0F + t.getTier().getAttackDamageBonus();
        }
        return 0.0;
    }

    // ---------------------------------------------------------------- interaction

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (this.level().isClientSide) {
            // The client only reports success; claiming, item transfer and armour all happen on
            // the server.
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResult.PASS;
        }
        // On the server this builds the brain if needed before any branch uses it.
        CompanionBrain b = brain();

        if (this.getOwnerUUID() == null) {
            // Any interaction with an unclaimed companion is a claim attempt, whatever the player
            // is holding.
            boolean claimed = CompanionService.claim(sp, this);
            sp.sendSystemMessage(Component.translatable(
                    claimed ? "ai_companion.msg.claimed" : "ai_companion.msg.claim_refused", this.getName()));
            return InteractionResult.CONSUME;
        }

        if (!this.isOwnedBy(player)) {
            sp.sendSystemMessage(Component.translatable("ai_companion.msg.not_owner", this.getName()));
            return InteractionResult.CONSUME;
        }

        ItemStack inHand = player.getItemInHand(hand);
        if (inHand.isEmpty()) {
            if (player.isShiftKeyDown()) {
                // Shift + empty hand: return everything collected.
                int given = giveInventoryTo(sp);
                sp.sendSystemMessage(Component.translatable("ai_companion.msg.inventory_returned", given));
            } else if (b != null) {
                b.sendStatus(sp);
            }
            return InteractionResult.CONSUME;
        }

        if (inHand.getItem() instanceof ArmorItem armor) {
            EquipmentSlot slot = armor.getEquipmentSlot();
            ItemStack old = this.getItemBySlot(slot);
            // Only one item of the stack moves onto the companion; the rest stay in the player's
            // hand.
            this.setItemSlot(slot, inHand.split(1));
            this.setGuaranteedDrop(slot); // the gift stays with the fallen companion
            // The replaced armour goes back to the player, or is dropped at the companion if the
            // player's inventory is full.
            if (!old.isEmpty() && !player.getInventory().add(old)) {
                this.spawnAtLocation(old);
            }
            this.playSound(SoundEvents.ARMOR_EQUIP_GENERIC.value(), 1.0F, 1.0F);
            return InteractionResult.CONSUME;
        }

        // Regular items go straight into the inventory.
        ItemStack copy = inHand.copy();
        // A copy is inserted so the player's stack is shrunk only by what actually fit; e.g. 64
        // held and 20 fitting leaves rest at 44, so moved is 20.
        ItemStack rest = this.inventory.addItem(copy);
        int moved = inHand.getCount() - rest.getCount();
        if (moved > 0) {
            inHand.shrink(moved);
            this.playSound(SoundEvents.ITEM_PICKUP, 0.6F, 1.2F);
            // A newly given weapon is equipped at once if the hand was empty.
            if (this.getMainHandItem().isEmpty()) {
                this.equipBestWeapon();
            }
        } else {
            sp.sendSystemMessage(Component.translatable("ai_companion.msg.inventory_full"));
        }
        return InteractionResult.CONSUME;
    }

    /** Returns all inventory contents to the player; returns the number of items returned. */
    public int giveInventoryTo(ServerPlayer player) {
        int n = 0;
        for (int i = 0; i < this.inventory.getContainerSize(); i++) {
            // Each slot is emptied as it is read; items that do not fit in the player's inventory
            // are dropped by the player and still counted.
            ItemStack s = this.inventory.removeItemNoUpdate(i);
            if (!s.isEmpty()) {
                n += s.getCount();
                if (!player.getInventory().add(s)) {
                    player.drop(s, false);
                }
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- combat / relationships

    @Override
    public boolean canAttack(LivingEntity target) {
        // Both the mod's targeting rules and the vanilla check must allow the target.
        return CombatRules.mayTarget(this, target) && super.canAttack(target);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        if (isOwnedBy(other)) {
            return true;
        }
        // Companions with the same owner are allies, as is any ownable entity with the same owner;
        // an unclaimed companion falls through to the vanilla rule.
        if (other instanceof CompanionEntity c && this.ownerUuid != null && this.ownerUuid.equals(c.ownerUuid)) {
            return true;
        }
        if (other instanceof OwnableEntity o
                && this.ownerUuid != null && this.ownerUuid.equals(o.getOwnerUUID())) {
            return true;
        }
        return super.isAlliedTo(other);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        // Damage from the owner or any ally is refused before the vanilla logic runs, so no health
        // is lost.
        if (attacker != null && (this.isOwnedBy(attacker) || this.isAlliedTo(attacker))) {
            return false; // can't be hurt by the owner or allies
        }
        boolean hurt = super.hurt(source, amount);
        // The brain is told only about damage that was actually applied, and only on the server.
        if (hurt && !this.level().isClientSide) {
            CompanionBrain b = brain();
            if (b != null) {
                b.onHurt(source, amount);
            }
        }
        return hurt;
    }

    @Override
    public void die(DamageSource source) {
        // The brain sees the death before vanilla death handling, and drops run; on the client
        // brain() is null and this is skipped.
        CompanionBrain b = brain();
        if (b != null) {
            b.onDeath(source);
        }
        super.die(source);
    }

    @Override
    protected void dropEquipment() {
        super.dropEquipment();
        // After the worn and held gear, every inventory slot is emptied and dropped as an item
        // entity, so carried items are not lost on death.
        for (int i = 0; i < this.inventory.getContainerSize(); i++) {
            ItemStack s = this.inventory.removeItemNoUpdate(i);
            if (!s.isEmpty()) {
                this.spawnAtLocation(s);
            }
        }
    }

    // ---------------------------------------------------------------- persistence

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        // The companion can never be leashed.
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.ownerUuid != null) {
            tag.putUUID("Owner", this.ownerUuid);
        }
        writeInventoryToTag(tag, this.registryAccess());
        tag.putString("Skin", getSkin());
        // If the brain was never built, the parked data is saved as a copy so it survives another
        // save and load; with neither, an empty compound is written.
        CompoundTag brainTag = this.brain != null ? this.brain.save()
                : (this.pendingBrainData != null ? this.pendingBrainData.copy() : new CompoundTag());
        tag.put(NBT_KEY, brainTag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without "Owner" clears the owner, leaving the companion unclaimed.
        this.ownerUuid = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        readInventoryFromTag(tag, this.registryAccess());
        // Unknown skin ids are ignored and the current skin is kept.
        if (tag.contains("Skin") && CompanionSkins.isValid(tag.getString("Skin"))) {
            setSkin(tag.getString("Skin"));
        }
        if (tag.contains(NBT_KEY)) {
            CompoundTag data = tag.getCompound(NBT_KEY);
            // A live brain loads at once; otherwise the data waits for brain() to apply it.
            if (this.brain != null) {
                this.brain.load(data);
            } else {
                this.pendingBrainData = data;
            }
        }
    }

    // ---------------------------------------------------------------- small helpers

    /** Whether the given block state matches a block id or a {@code #tag} key. */
    public static boolean matches(BlockState state, String key) {
        // A leading "#" marks a block tag, e.g. "#minecraft:logs"; other keys are compared with
        // the block's registry id, and keys that fail to parse never match.
        if (key.startsWith("#")) {
            ResourceLocation rl = ResourceLocation.tryParse(key.substring(1));
            return rl != null && state.is(TagKey.create(Registries.BLOCK, rl));
        }
        ResourceLocation rl = ResourceLocation.tryParse(key);
        return rl != null && BuiltInRegistries.BLOCK
                .getKey(state.getBlock()).equals(rl);
    }

    /**
     * Block position the entity currently occupies.
     */
    public BlockPos feet() {
        return this.blockPosition();
    }

    /**
     * Same inventory as getInventory(), exposed as the plain Container type.
     */
    public Container inventoryContainer() {
        return this.inventory;
    }
}
