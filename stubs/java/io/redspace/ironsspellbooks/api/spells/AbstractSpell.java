// Stand-in for the spell add-on's spell base class.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.magic.MagicData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractSpell {
    private final ResourceLocation id;
    private final CastType castType;
    private final int minLevel, maxLevel;

    protected AbstractSpell(ResourceLocation id, CastType castType, int minLevel, int maxLevel) {
        this.id = id;
        this.castType = castType;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
    }

    public ResourceLocation getSpellResource() { return id; }
    public String getSpellId() { return id.toString(); }
    public CastType getCastType() { return castType; }
    public int getMinLevel() { return minLevel; }
    public int getMaxLevel() { return maxLevel; }
    /**
     * Always true in this stub, whereas the add-on reads whether each spell is enabled from its
     * server config.
     */
    public boolean isEnabled() { return true; }

    /** The caster is alive and on the server. */
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity caster, MagicData magic) {
        return !level.isClientSide() && caster.isAlive();
    }

    public void onCast(Level level, int spellLevel, LivingEntity caster, CastSource source, MagicData magic) {
        magic.setLastSpell(getSpellId());
    }

    public void onServerCastComplete(Level level, int spellLevel, LivingEntity caster, MagicData magic, boolean cancelled) {
    }
}
