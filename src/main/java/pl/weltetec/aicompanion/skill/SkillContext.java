package pl.weltetec.aicompanion.skill;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.entity.CompanionEntity;

/** Everything a skill needs to evaluate and execute. */
public record SkillContext(
        CompanionBrain brain,
        CompanionEntity caster,
        ServerLevel level,
        @Nullable LivingEntity target,
        @Nullable ServerPlayer owner) {}
