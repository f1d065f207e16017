// Stand-in for the spell add-on's per-caster magic state (here: the last spell cast).
package io.redspace.ironsspellbooks.api.magic;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

public class MagicData {
    private static final Map<LivingEntity, MagicData> DATA = new WeakHashMap<>();
    private String lastSpell = "";

    public static synchronized MagicData getPlayerMagicData(LivingEntity entity) {
        return DATA.computeIfAbsent(entity, e -> new MagicData());
    }

    public String getLastSpell() { return lastSpell; }
    public void setLastSpell(String spellId) { this.lastSpell = spellId; }
}
