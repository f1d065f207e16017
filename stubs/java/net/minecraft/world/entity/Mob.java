// Stand-in for the host game's Mob: goal and target selectors, navigation and controls, melee, loot pickup.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.pathfinder.PathType;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    @Nullable private LivingEntity target;
    private boolean persistenceRequired, canPickUpLoot, noAi;
    private final EnumSet<EquipmentSlot> guaranteedDrops = EnumSet.noneOf(EquipmentSlot.class);
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        if (level != null && !level.isClientSide) registerGoals();
    }

    /**
     * The real Mob adds only FOLLOW_RANGE here, with ATTACK_DAMAGE coming from the monster
     * attributes, so this stub gives every mob a base attack damage of 2.
     */
    public static AttributeSupplier.Builder createMobAttributes() {
        return createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_DAMAGE);
    }

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    protected void registerGoals() {}

    /** Per-tick server logic of the concrete mob, before its goals run. */
    protected void customServerAiStep() {}

    @Override
    protected void serverAiStep() {
        customServerAiStep();
        if (isRemoved()) return;
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
        if (canPickUpLoot() && isAlive()) {
            // The real game picks up loot in aiStep, only when the mobGriefing rule is on, and
            // lets a mob swap in better gear; this stub only fills an empty slot.
            for (ItemEntity ie : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.0, 1.0),
                    e -> e.isAlive() && !e.getItem().isEmpty() && !e.hasPickUpDelay())) {
                if (wantsToPickUp(ie.getItem())) pickUpItem(ie);
            }
        }
    }

    @Override
    protected boolean isEffectiveAi() { return super.isEffectiveAi() && !noAi; }

    @Override
    protected boolean isMovementFrozen() { return noAi; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isNoAi() { return noAi; }

    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public MoveControl getMoveControl() { return moveControl; }
    public JumpControl getJumpControl() { return jumpControl; }
    public int getMaxHeadXRot() { return 40; }
    public int getHeadRotSpeed() { return 10; }

    @Nullable public LivingEntity getTarget() { return target; }
    public void setTarget(@Nullable LivingEntity target) { this.target = target; }

    public void setPathfindingMalus(PathType type, float malus) { pathfindingMalus.put(type, malus); }
    public float getPathfindingMalus(PathType type) { return pathfindingMalus.getOrDefault(type, type.getMalus()); }

    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }

    /** Whether the mob may be despawned when no player is near; the stand-in world does not despawn mobs. */
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return true; }

    protected boolean shouldDespawnInPeaceful() { return false; }

    public boolean canBeLeashed() { return true; }

    /** Runs when the mob is spawned by a spawner, command or skill; the stand-in adds nothing. */
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                        @Nullable SpawnGroupData data) {
        return data;
    }

    // ------------------------------------------------------------ interaction, combat, loot

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return isAlive() ? mobInteract(player, hand) : InteractionResult.PASS;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** Melee hit: ATTACK_DAMAGE plus the held weapon's bonus; the weapon wears by one. */
    public boolean doHurtTarget(Entity target) {
        ItemStack weapon = getMainHandItem();
        // In the real game a held weapon's damage arrives through its attribute modifiers, and
        // knockback and enchantment effects also apply; this stub adds a fixed bonus by item type
        // and nothing else.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) + weaponBonus(weapon);
        boolean hit = target.hurt(level().damageSources().mobAttack(this), damage);
        if (hit && weapon.isDamageableItem()) weapon.hurtAndBreak(1, this, EquipmentSlot.MAINHAND);
        return hit;
    }

    private static float weaponBonus(ItemStack s) {
        if (s.getItem() instanceof SwordItem sw) return 3.0F + sw.getTier().getAttackDamageBonus();
        if (s.getItem() instanceof DiggerItem d) return 1.0F + d.getTier().getAttackDamageBonus();
        if (s.getItem() instanceof TieredItem t) return t.getTier().getAttackDamageBonus();
        return 0.0F;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }
    public boolean canPickUpLoot() { return canPickUpLoot; }

    private static EquipmentSlot slotFor(ItemStack stack) {
        return stack.getItem() instanceof ArmorItem a ? a.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    /** By default a mob takes an item it can wear or hold in a free slot. */
    public boolean wantsToPickUp(ItemStack stack) { return getItemBySlot(slotFor(stack)).isEmpty(); }

    protected void pickUpItem(ItemEntity itemEntity) {
        ItemStack stack = itemEntity.getItem();
        EquipmentSlot slot = slotFor(stack);
        if (!getItemBySlot(slot).isEmpty()) return;
        setItemSlot(slot, stack.split(1));
        setGuaranteedDrop(slot);
        if (stack.isEmpty()) itemEntity.discard();
    }

    public void setGuaranteedDrop(EquipmentSlot slot) { guaranteedDrops.add(slot); }

    /** Guaranteed pieces always drop, anything else held or worn with an 8.5% chance. */
    @Override
    protected void dropEquipment() {
        super.dropEquipment();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack s = getItemBySlot(slot);
            if (s.isEmpty()) continue;
            // Real mobs use per-slot drop chances that can be changed and that looting raises, and
            // non-guaranteed drops come out damaged; this stub uses a fixed 8.5% for every slot.
            if (guaranteedDrops.contains(slot) || random.nextFloat() < 0.085F) {
                spawnAtLocation(s);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    // ------------------------------------------------------------ save and load

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) tag.putBoolean("NoAI", true);
        int mask = 0;
        for (EquipmentSlot s : guaranteedDrops) mask |= 1 << s.ordinal();
        // The real game saves per-slot drop chances as float lists, not as this bitmask.
        tag.putInt("GuaranteedDrops", mask);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        noAi = tag.getBoolean("NoAI");
        guaranteedDrops.clear();
        int mask = tag.getInt("GuaranteedDrops");
        for (EquipmentSlot s : EquipmentSlot.values()) if ((mask & (1 << s.ordinal())) != 0) guaranteedDrops.add(s);
    }
}
