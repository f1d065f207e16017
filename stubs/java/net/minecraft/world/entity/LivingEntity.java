// Stand-in for the host game's LivingEntity: health, damage and armor, death and drops, equipment, effects, walking.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    /** Blocks per tick walked at movement speed 1 and speed modifier 1. */
    public static final double WALK_SCALE = 0.65;
    private final AttributeSupplier attributes;
    private float health, absorption, lastHurt, yHeadRot, zza;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    @Nullable private LivingEntity lastHurtByMob, lastHurtMob;
    private int lastHurtByMobTimestamp, lastHurtMobTimestamp;
    protected int invulnerableTime, deathTime, swingTime;
    protected boolean dead, jumping;
    private int noJumpDelay;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier a = EntityType.defaultAttributes(type);
        this.attributes = a != null ? a : createLivingAttributes().build();
        this.health = getMaxHealth();
        for (EquipmentSlot s : EquipmentSlot.values()) equipment.put(s, ItemStack.EMPTY);
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR)
                .add(Attributes.STEP_HEIGHT).add(Attributes.SAFE_FALL_DISTANCE);
    }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    @Override
    public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }

    // ------------------------------------------------------------ health and damage

    public float getHealth() { return health; }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void setHealth(float h) { this.health = Math.max(0, Math.min(getMaxHealth(), h)); }

    public void heal(float amount) {
        if (health > 0) setHealth(health + amount);
    }

    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float amount) { this.absorption = Math.max(0, amount); }
    public boolean isDeadOrDying() { return health <= 0; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0; }

    /** Armor points: the ARMOR attribute plus the defense of worn armor pieces. */
    public int getArmorValue() {
        double armor = getAttributeValue(Attributes.ARMOR);
        for (EquipmentSlot s : EquipmentSlot.values()) {
            if (s.getType() == EquipmentSlot.Type.ARMOR && getItemBySlot(s).getItem() instanceof ArmorItem a) armor += a.getDefense();
        }
        return (int) Math.floor(armor);
    }

    protected boolean isInvulnerableTo(DamageSource source) { return isInvulnerable(); }

    /** Damage after invulnerability frames, armor, resistance and absorption; death when health runs out. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved() || isDeadOrDying() || isInvulnerableTo(source) || amount <= 0) return false;
        float dealt = amount;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else {
            invulnerableTime = 20;
        }
        lastHurt = amount;
        int armor = getArmorValue();
        if (!source.bypassesArmor() && armor > 0) {
            // Armor toughness and protection enchantments are left out; the game divides dealt by
            // 2 plus a quarter of toughness, so with toughness 0 both agree. Example: 10 armor
            // against 8 damage gives min(20, max(2, 10 - 4)) = 6, and 8 × (1 - 6/25) = 6.08 dealt.
            float effective = Math.min(20.0F, Math.max(armor / 5.0F, armor - dealt / 2.0F));
            dealt *= 1.0F - effective / 25.0F;
        }
        MobEffectInstance res = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (res != null) dealt *= Math.max(0.0F, 1.0F - 0.2F * (res.getAmplifier() + 1));
        float absorbed = Math.min(absorption, dealt);
        absorption -= absorbed;
        dealt -= absorbed;
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity la) {
            setLastHurtByMob(la);
            la.setLastHurtMob(this);
        }
        if (attacker != null && source.getDirectEntity() == attacker) {
            knockback(0.4, getX() - attacker.getX(), getZ() - attacker.getZ());
        }
        if (dealt > 0) setHealth(health - dealt);
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Pushes away along (dirX, dirZ) and a little up when standing. */
    public void knockback(double strength, double dirX, double dirZ) {
        // The game's knockback takes the direction toward the attacker and subtracts it; here dirX
        // and dirZ point away from the attacker and are added, and unlike the game the knockback
        // resistance attribute never scales the strength.
        double len = Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (len < 1.0E-5) return;
        Vec3 m = getDeltaMovement();
        setDeltaMovement(m.x / 2 + dirX / len * strength, onGround() ? Math.min(0.4, m.y / 2 + strength) : m.y,
                m.z / 2 + dirZ / len * strength);
    }

    @Override
    protected void causeFallDamage(float distance) {
        int damage = (int) Math.ceil(distance - getAttributeValue(Attributes.SAFE_FALL_DISTANCE) - 1.0E-3);
        if (damage > 0) hurt(level().damageSources().fall(), damage);
    }

    public void die(DamageSource source) {
        // This stub only marks the death and drops equipment; the game's death also drops
        // loot-table items and experience.
        if (isRemoved() || dead) return;
        dead = true;
        if (!level().isClientSide) dropEquipment();
    }

    /** Drops what the entity carries when it dies; plain living entities carry nothing to drop. */
    protected void dropEquipment() {}

    /** Called 20 ticks after dying. */
    protected void onDeathAnimationDone() { remove(RemovalReason.KILLED); }

    /**
     * The game refuses to attack a player when the difficulty is peaceful; this stub skips that
     * check and asks only the target.
     */
    public boolean canAttack(LivingEntity target) { return target.canBeSeenAsEnemy(); }

    public boolean canBeSeenAsEnemy() { return isAlive() && !isInvulnerable(); }

    @Nullable public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    @Nullable public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtMob(Entity target) {
        if (target instanceof LivingEntity le) {
            lastHurtMob = le;
            lastHurtMobTimestamp = tickCount;
        }
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        if (from.distanceTo(to) > 128) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType()
                == HitResult.Type.MISS;
    }

    // ------------------------------------------------------------ equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.get(slot); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** Starts the arm swing (seen by clients); the server only counts it. */
    public void swing(InteractionHand hand) { swingTime = 6; }

    // ------------------------------------------------------------ effects

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        MobEffect e = effect.getEffect().value();
        MobEffectInstance old = effects.get(e);
        if (old == null) {
            MobEffectInstance copy = new MobEffectInstance(effect.getEffect(), effect.getDuration(), effect.getAmplifier());
            effects.put(e, copy);
            e.onEffectStarted(this, copy.getAmplifier());
            return true;
        }
        int oldAmp = old.getAmplifier();
        if (!old.update(effect)) return false;
        if (old.getAmplifier() != oldAmp) {
            e.onEffectRemoved(this, oldAmp);
            e.onEffectStarted(this, old.getAmplifier());
        }
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect.value()); }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect.value()); }
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance old = effects.remove(effect.value());
        if (old != null) effect.value().onEffectRemoved(this, old.getAmplifier());
        return old != null;
    }

    public boolean isCurrentlyGlowing() { return hasEffect(MobEffects.GLOWING); }

    // ------------------------------------------------------------ movement and ticking

    public float getYHeadRot() { return yHeadRot; }
    public void setYHeadRot(float rot) { this.yHeadRot = rot; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    /** Wanted forward speed in blocks per tick, along the body yaw. */
    public void setZza(float speed) { this.zza = speed; }
    public float getZza() { return zza; }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        if (invulnerableTime > 0) invulnerableTime--;
        if (swingTime > 0) swingTime--;
        if (!level().isClientSide) tickEffects();
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
        if (lastHurtMob != null && (!lastHurtMob.isAlive() || tickCount - lastHurtMobTimestamp > 100)) lastHurtMob = null;
        if (isDeadOrDying()) {
            zza = 0;
            if (++deathTime >= 20 && !isRemoved()) onDeathAnimationDone();
            return;
        }
        aiStep();
    }

    private void tickEffects() {
        for (MobEffectInstance inst : new ArrayList<>(effects.values())) {
            if (!inst.tick(this)) removeEffect(inst.getEffect());
        }
    }

    /** Thinking (server AI), jumping, then walking. */
    protected void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        if (isEffectiveAi()) serverAiStep();
        if (!isMovementFrozen()) travel();
    }

    protected boolean isEffectiveAi() { return !level().isClientSide; }

    protected boolean isMovementFrozen() { return false; }

    protected void serverAiStep() {}

    /** Turns the wanted forward speed into motion (full control on the ground, little in the air), then moves. */
    protected void travel() {
        // Block slipperiness and the movement speed attribute play no part here, unlike the game:
        // ground control is always 0.6 and air control 0.1, and zza is used directly as blocks per
        // tick.
        Vec3 m = getDeltaMovement();
        double mx = m.x, my = m.y, mz = m.z;
        if (jumping) {
            if (isInWater() || isInLava()) my += 0.04;
            else if (onGround() && noJumpDelay == 0) {
                my = 0.42;
                noJumpDelay = 10;
            }
        }
        double yaw = Math.toRadians(getYRot());
        double wantX = -Math.sin(yaw) * zza, wantZ = Math.cos(yaw) * zza;
        if (isInWater() || isInLava()) {
            mx = mx * 0.8 + wantX * 0.2;
            mz = mz * 0.8 + wantZ * 0.2;
            my = my * 0.8 - 0.02;
        } else {
            double control = onGround() ? 0.6 : 0.1;
            mx += (wantX - mx) * control;
            mz += (wantZ - mz) * control;
            if (zza == 0 && onGround()) {
                mx *= 0.5;
                mz *= 0.5;
            }
        }
        setDeltaMovement(mx, my, mz);
        move(mx, my, mz);
        m = getDeltaMovement();
        if (!isInWater() && !isInLava()) setDeltaMovement(m.x, (m.y - 0.08) * 0.98, m.z);
    }

    // ------------------------------------------------------------ save and load

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorption);
        ListTag fx = new ListTag();
        for (MobEffectInstance inst : effects.values()) {
            CompoundTag t = new CompoundTag();
            t.putString("Id", String.valueOf(BuiltInRegistries.MOB_EFFECT.getKey(inst.getEffect().value())));
            t.putInt("Amplifier", inst.getAmplifier());
            t.putInt("Duration", inst.getDuration());
            fx.add(t);
        }
        tag.put("ActiveEffects", fx);
        tag.put("HandItems", saveSlots(EquipmentSlot.Type.HAND));
        tag.put("ArmorItems", saveSlots(EquipmentSlot.Type.ARMOR));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) health = Math.max(0, Math.min(getMaxHealth(), tag.getFloat("Health")));
        absorption = tag.getFloat("AbsorptionAmount");
        effects.clear();
        for (Tag t : tag.getList("ActiveEffects", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            ResourceLocation id = ResourceLocation.tryParse(c.getString("Id"));
            MobEffect e = id == null ? null : BuiltInRegistries.MOB_EFFECT.get(id);
            if (e != null) {
                effects.put(e, new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(e), c.getInt("Duration"), c.getInt("Amplifier")));
            }
        }
        loadSlots(tag.getList("HandItems", Tag.TAG_COMPOUND), EquipmentSlot.Type.HAND);
        loadSlots(tag.getList("ArmorItems", Tag.TAG_COMPOUND), EquipmentSlot.Type.ARMOR);
    }

    private ListTag saveSlots(EquipmentSlot.Type type) {
        ListTag list = new ListTag();
        for (EquipmentSlot s : EquipmentSlot.values()) {
            if (s.getType() != type) continue;
            ItemStack st = getItemBySlot(s);
            list.add(st.isEmpty() ? new CompoundTag() : st.save(registryAccess()));
        }
        return list;
    }

    private void loadSlots(ListTag list, EquipmentSlot.Type type) {
        if (list.isEmpty()) return;
        for (EquipmentSlot s : EquipmentSlot.values()) {
            if (s.getType() == type && s.getIndex() < list.size()) {
                setItemSlot(s, ItemStack.parseOptional(registryAccess(), (CompoundTag) list.get(s.getIndex())));
            }
        }
    }
}
