/*
 * Breaks one block over several ticks for a companion entity. begin works out the tick count from
 * hardness and the held tool and records the target state, then each tick call advances progress,
 * shows crack stages and plays hit sounds. When progress is complete, loot and experience are
 * dropped only if the tool qualifies. The fields are shared across calls, so begin must succeed
 * before tick is called, because tick reads pos directly. A change to the block between ticks
 * stops the break with CHANGED, and cancel clears the crack overlay.
 */
package pl.weltetec.aicompanion.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import pl.weltetec.aicompanion.entity.CompanionEntity;

/**
 * Stuknij blok -> ceil(hardness*30/speed) ticków (postęp pęknięć [0,9]) -> zniszcz
 * z normalnym lootem i doświadczeniem.
 */
public final class BlockBreaker {

    /** Powyżej tylu ticków (~10 s) nie kopiemy. */
    public static final int MAX_BREAK_TICKS = 200;
    /**
     * A null value means idle, which is the state isActive reports.
     */
    private BlockPos pos;
    /**
     * Block states are shared instances, so the identity check in tick catches any change of block
     * or property.
     */
    private BlockState expected;
    /**
     * Comes from breakTicks and is always at least 1, so the crack stage division never divides by
     * zero.
     */
    private int needed;
    private int progress;

    public boolean isActive() {
        return pos != null;
    }

    public BlockPos target() {
        return pos;
    }

    /** Ticki do zniszczenia. -1 = nie do złamania / przekracza MAX_BREAK_TICKS. */
    public static int breakTicks(CompanionEntity c, BlockState s, BlockPos p, ItemStack tool) {
        // Worked example: stone (hardness 1.5) with a correct tool of speed 8 gives per = 8/1.5/30
        // ≈ 0.178, so t = ceil(5.625) = 6 ticks.
        float h = s.getDestroySpeed(c.level(), p);
        if (h < 0) return -1; // np. bedrock
        // Blocks with zero hardness take one tick.
        if (h == 0) return 1;
        boolean correct = !s.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(s);
        // A tool speed below 1 is raised to 1, matching a bare hand.
        float sp = Math.max(1f, tool.getDestroySpeed(s));
        float per = sp / h / (correct ? 30f : 100f);
        int t = (int) Math.ceil(1f / per);
        // Times above 200 ticks are reported as unbreakable, the same as negative hardness.
        return t > MAX_BREAK_TICKS ? -1 : Math.max(1, t);
    }

    public boolean begin(CompanionEntity c, BlockPos p) {
        BlockState s = c.level().getBlockState(p);
        int t = breakTicks(c, s, p, c.getMainHandItem());
        if (t < 0) return false;
        // Stores an immutable copy, so a caller reusing a MutableBlockPos cannot move the target.
        this.pos = p.immutable();
        this.expected = s;
        this.needed = t;
        this.progress = 0;
        return true;
    }

    public void cancel(CompanionEntity c) {
        // Stage -1 removes the crack overlay keyed by this entity's id.
        if (pos != null && c.level() instanceof ServerLevel sl) sl.destroyBlockProgress(c.getId(), pos, -1);
        pos = null;
    }

    public enum Step {
        WORKING, BROKEN, CHANGED
    }

    public Step tick(CompanionEntity c) {
        // Assumes a server-side entity and an active break, since pos is read without a null
        // check.
        ServerLevel level = (ServerLevel) c.level();
        BlockState now = level.getBlockState(pos);
        if (now != expected) {
            cancel(c);
            return Step.CHANGED;
        }
        // patrz na blok; co 4 ticki zamach ręką i dźwięk uderzenia
        c.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        progress++;
        if (progress % 4 == 0) {
            c.swing(InteractionHand.MAIN_HAND);
            SoundType st = now.getSoundType(level, pos, c);
            level.playSound(null, pos, st.getHitSound(), SoundSource.BLOCKS,
                    (st.getVolume() * 0.25f), st.getPitch() * 0.5f);
        }
        // Maps progress to a crack stage 0..9; with needed 6 and progress 3, the stage is 3*10/6 =
        // 5.
        level.destroyBlockProgress(c.getId(), pos, Math.min(9, progress * 10 / needed));
        if (progress < needed) return Step.WORKING;

        // zniszczono – normalny loot i doświadczenie
        ItemStack tool = c.getMainHandItem();
        // The block entity is fetched before destroyBlock removes it, so dropResources and
        // getExpDrop can still use it.
        BlockEntity be = now.hasBlockEntity() ? level.getBlockEntity(pos) : null;
        boolean drops = !now.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(now);
        if (drops) {
            Block.dropResources(now, level, pos, be, c, tool);
            int xp = now.getExpDrop(level, pos, be, c, tool);
            if (xp > 0) now.getBlock().popExperience(level, pos, xp);
        }
        // The drop flag is false because drops were already produced above, so nothing drops
        // twice.
        level.destroyBlock(pos, false, c);
        level.destroyBlockProgress(c.getId(), pos, -1);
        // Each broken block costs the held tool one durability point.
        if (!tool.isEmpty() && tool.isDamageableItem()) tool.hurtAndBreak(1, c, EquipmentSlot.MAINHAND);
        pos = null;
        return Step.BROKEN;
    }
}
