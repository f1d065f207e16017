/*
 * Registers the `/companion` command tree with Brigadier and turns each subcommand into calls on
 * the player's companion, its brain, the shared companion index, the personality registry and the
 * LLM service. Most handlers first resolve the sender's loaded companion through `own`, which
 * sends the failure message itself, so callers only return 0 when it yields null. Task-style
 * commands build a `PlanStep`, turn it into a task and submit it as a one-task plan. The `backend
 * test` path is asynchronous: the LLM future finishes off the server thread and its reply is
 * posted back through `server.execute`. Each handler returns 1 on success, 0 on refusal, or a
 * count for list and reload commands.
 */
package pl.weltetec.aicompanion.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import pl.weltetec.aicompanion.AiCompanionMod;
import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.config.AiCompanionConfig;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.entity.CompanionSkins;
import pl.weltetec.aicompanion.entity.task.TaskFactory;
import pl.weltetec.aicompanion.llm.LlmRequest;
import pl.weltetec.aicompanion.llm.LlmService;
import pl.weltetec.aicompanion.memory.CompanionMemory;
import pl.weltetec.aicompanion.personality.PersonalityLoader;
import pl.weltetec.aicompanion.personality.PersonalityOverrides;
import pl.weltetec.aicompanion.personality.PersonalityProfile;
import pl.weltetec.aicompanion.personality.PersonalityRegistry;
import pl.weltetec.aicompanion.plan.Goal;
import pl.weltetec.aicompanion.plan.PlanLimits;
import pl.weltetec.aicompanion.plan.PlanStep;
import pl.weltetec.aicompanion.skill.SkillResult;
import pl.weltetec.aicompanion.storage.CompanionIndex;
import pl.weltetec.aicompanion.task.Task;
import pl.weltetec.aicompanion.web.WebBridge;

/**
 * Static holder of the command handlers; the private constructor below keeps it from being
 * instantiated.
 */
public final class CompanionCommands {

	private CompanionCommands() {
	}

	/**
	 * Tab-completion sources are evaluated on each completion request, so profiles, skills and
	 * resources added by a reload show up without registering the commands again.
	 */
	private static final SuggestionProvider<CommandSourceStack> PERSONALITY_IDS =
			(ctx, b) -> SharedSuggestionProvider.suggest(AiCompanionMod.personalities().all().keySet(), b);
	private static final SuggestionProvider<CommandSourceStack> SKILL_IDS =
			(ctx, b) -> SharedSuggestionProvider.suggest(AiCompanionMod.skills().ids(), b);
	/**
	 * Suggests the catalog's short names, not its full keys; `mine` accepts either form because it
	 * passes the raw word through `canonicalize`.
	 */
	private static final SuggestionProvider<CommandSourceStack> RESOURCES =
			(ctx, b) -> SharedSuggestionProvider.suggest(
					AiCompanionMod.resourceCatalog().available().keySet().stream()
							.map(k -> AiCompanionMod.resourceCatalog().shortName(k)).toList(), b);
	private static final SuggestionProvider<CommandSourceStack> OVERRIDE_KEYS =
			(ctx, b) -> SharedSuggestionProvider.suggest(PersonalityOverrides.KEYS, b);

	/**
	 * Builds one literal root; Brigadier rejects input that matches no branch before any handler
	 * runs, so the handlers never see a missing required argument.
	 */
	public static void register(CommandDispatcher<CommandSourceStack> d) {
		// `greedyString` arguments consume the rest of the line, so `ask` messages and override
		// values may contain spaces, while `word` arguments stop at the first space. `count` is
		// bounded to 1..256 by the parser itself. `mine` and `skill` each have two executes:
		// without the optional last argument they fall back to the configured default quantity or
		// the literal target "target". `personality reload` and the whole `backend` branch require
		// permission level 2, so lower-level players do not see them in completion.
		d.register(Commands.literal("companion")
				.then(Commands.literal("summon").executes(CompanionCommands::summon))
				.then(Commands.literal("dismiss").executes(CompanionCommands::dismiss))
				.then(Commands.literal("follow").executes(c -> mode(c, CompanionBrain.Mode.FOLLOW)))
				.then(Commands.literal("stay").executes(c -> mode(c, CompanionBrain.Mode.STAY)))
				.then(Commands.literal("defend").executes(c -> mode(c, CompanionBrain.Mode.DEFEND)))
				.then(Commands.literal("stop").executes(CompanionCommands::stop))
				.then(Commands.literal("status").executes(CompanionCommands::status))
				.then(Commands.literal("return").executes(c -> step(c, PlanStep.simple(Goal.RETURN_TO_OWNER))))
				.then(Commands.literal("ask")
						.then(Commands.argument("message", StringArgumentType.greedyString())
								.executes(CompanionCommands::ask)))
				.then(Commands.literal("mine")
						.then(Commands.argument("resource", StringArgumentType.word())
								.suggests(RESOURCES)
								.executes(c -> mine(c, AiCompanionConfig.DEFAULT_QUANTITY.get()))
								.then(Commands.argument("count", IntegerArgumentType.integer(1, 256))
										.executes(c -> mine(c, IntegerArgumentType.getInteger(c, "count"))))))
				.then(Commands.literal("skill")
						.then(Commands.argument("id", StringArgumentType.word())
								.suggests(SKILL_IDS)
								.executes(c -> skill(c, "target"))
								.then(Commands.argument("target", StringArgumentType.word())
										.executes(c -> skill(c, StringArgumentType.getString(c, "target"))))))
				.then(Commands.literal("give").executes(CompanionCommands::give))
				.then(Commands.literal("skin")
						.then(Commands.argument("id", StringArgumentType.word())
								.suggests((ctx, b) -> SharedSuggestionProvider.suggest(CompanionSkins.IDS, b))
								.executes(CompanionCommands::skin)))
				.then(Commands.literal("debug").executes(CompanionCommands::debug))
				.then(Commands.literal("share")
						.then(Commands.argument("player", EntityArgument.player())
								.executes(c -> share(c, true))))
				.then(Commands.literal("unshare")
						.then(Commands.argument("player", EntityArgument.player())
								.executes(c -> share(c, false))))
				.then(Commands.literal("memory")
						.then(Commands.literal("show").executes(CompanionCommands::memoryShow))
						.then(Commands.literal("clear").executes(CompanionCommands::memoryClear))
						.then(Commands.literal("mark")
								.then(Commands.argument("name", StringArgumentType.word())
										.executes(CompanionCommands::memoryMark)))
						.then(Commands.literal("forget")
								.then(Commands.argument("name", StringArgumentType.word())
										.executes(CompanionCommands::memoryForget))))
				.then(Commands.literal("personality")
						.then(Commands.literal("list").executes(CompanionCommands::personalityList))
						.then(Commands.literal("show")
								.then(Commands.argument("id", StringArgumentType.word())
										.suggests(PERSONALITY_IDS)
										.executes(CompanionCommands::personalityShow)))
						.then(Commands.literal("set")
								.then(Commands.argument("id", StringArgumentType.word())
										.suggests(PERSONALITY_IDS)
										.executes(CompanionCommands::personalitySet)))
						.then(Commands.literal("info").executes(CompanionCommands::personalityInfo))
						.then(Commands.literal("override")
								.then(Commands.argument("key", StringArgumentType.word())
										.suggests(OVERRIDE_KEYS)
										.then(Commands.argument("value", StringArgumentType.greedyString())
												.executes(CompanionCommands::personalityOverride))))
						.then(Commands.literal("reset").executes(CompanionCommands::personalityReset))
						.then(Commands.literal("reload").requires(s -> s.hasPermission(2))
								.executes(CompanionCommands::personalityReload)))
				.then(Commands.literal("backend").requires(s -> s.hasPermission(2))
						.then(Commands.literal("status").executes(CompanionCommands::backendStatus))
						.then(Commands.literal("test").executes(CompanionCommands::backendTest))
						.then(Commands.literal("reset").executes(CompanionCommands::backendReset))));
	}

	/**
	 * Throws a command syntax exception for non-player sources such as the console, which
	 * Brigadier reports as a failure; every handler that calls this needs a player sender.
	 */
	private static ServerPlayer player(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		return c.getSource().getPlayerOrException();
	}

	/**
	 * Looks only among loaded companions owned by the sender's UUID; an unloaded companion counts
	 * as absent here even if the index still has an entry for it.
	 */
	private static CompanionEntity own(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		CompanionEntity e = CompanionService.findLoaded(c.getSource().getServer(), player(c).getUUID());
		if (e == null) {
			// The failure is reported here, so callers must not send a second message when this
			// returns null.
			c.getSource().sendFailure(Component.translatable("ai_companion.msg.no_companion"));
		}
		return e;
	}

	/**
	 * The `false` flag keeps the success message from being broadcast to other operators; the
	 * message is built once and returned by the supplier.
	 */
	private static void ok(CommandContext<CommandSourceStack> c, Component msg) {
		c.getSource().sendSuccess(() -> msg, false);
	}

	/**
	 * `summon` yields either a refusal carrying its own reason or a `Summoned` result; the cast
	 * below relies on those being the only two outcomes.
	 */
	private static int summon(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		CompanionService.SummonResult r = CompanionService.summon(player(c));
		if (r instanceof CompanionService.Refused ref) {
			c.getSource().sendFailure(ref.reason());
			return 0;
		}
		CompanionService.Summoned s = (CompanionService.Summoned) r;
		// `fresh` picks a different message for a newly created companion than for one that
		// already existed.
		ok(c, Component.translatable(s.fresh() ? "ai_companion.msg.summoned_new" : "ai_companion.msg.summoned",
				s.companion().getName()));
		return 1;
	}

	private static int dismiss(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		if (!CompanionService.dismiss(player(c))) {
			c.getSource().sendFailure(Component.translatable("ai_companion.msg.no_companion"));
			return 0;
		}
		ok(c, Component.translatable("ai_companion.msg.dismissed"));
		return 1;
	}

	/**
	 * Current work is stopped before the mode is switched, so tasks started under the old mode do
	 * not keep running under the new one.
	 */
	private static int mode(CommandContext<CommandSourceStack> c, CompanionBrain.Mode m) throws CommandSyntaxException {
		CompanionEntity e = own(c);
		if (e == null) {
			return 0;
		}
		CompanionBrain b = e.brain();
		b.stopAll("mode change");
		b.setMode(m);
		ok(c, Component.translatable("ai_companion.msg.mode", m.name()));
		return 1;
	}

	private static int stop(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		CompanionEntity e = own(c);
		if (e == null) {
			return 0;
		}
		e.brain().stopAll("stopped by owner");
		ok(c, Component.translatable("ai_companion.msg.stopped"));
		return 1;
	}

	/**
	 * When no loaded companion exists, this still answers from the persistent index and returns 0.
	 * `own` has already sent the "no companion" failure, so the player sees both lines.
	 */
	private static int status(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		CompanionEntity e = own(c);
		if (e == null) {
			// Still report the index entry even if unloaded.
			CompanionIndex.get(c.getSource().getServer()).entry(player(c).getUUID()).ifPresent(en ->
					ok(c, Component.literal("Last known: " + en.status + " in " + en.dimension
							+ " at " + en.pos.toShortString())));
			return 0;
		}
		e.brain().sendStatus(player(c));
		return 1;
	}

	/**
	 * Wraps a single step into a task and submits it as a one-element plan tagged "command". How
	 * that plan interacts with anything already queued is decided by the task manager, not here.
	 */
	private static int step(CommandContext<CommandSourceStack> c, PlanStep s) throws CommandSyntaxException {
		CompanionEntity e = own(c);
		if (e == null) {
			return 0;
		}
		Task<CompanionEntity> t = TaskFactory.create(e.brain(), s);
		e.brain().tasks().submitPlan(e, List.of(t), "command");
		ok(c, Component.translatable("ai_companion.msg.task_queued", s.describe()));
		return 1;
	}

	/**
	 * Resolves the companion through `commandable` rather than `own`, so this method sends its own
	 * failure message.
	 */
	private static int ask(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = player(c);
		CompanionEntity e = CompanionService.commandable(p, null);
		if (e == null) {
			c.getSource().sendFailure(Component.translatable("ai_companion.msg.no_companion"));
			return 0;
		}
		// Echoes the player's message back in gray with a "> " prefix before the brain handles it,
		// so the question appears in chat ahead of any reply.
		p.sendSystemMessage(Component.literal("> " + StringArgumentType.getString(c, "message"))
				.withStyle(ChatFormatting.GRAY));
		e.brain().onPlayerMessage(p, StringArgumentType.getString(c, "message"));
		return 1;
	}

	private static int mine(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
		CompanionEntity e = own(c);
		if (e == null) {
			return 0;
		}
		String raw = StringArgumentType.getString(c, "resource");
		// Accepts a short name or a full key and maps it to the catalog's key; an empty result
		// means the resource is not in the allowed catalog, and nothing is queued.
		Optional<String> key = AiCompanionMod.resourceCatalog().canonicalize(raw);
		if (key.isEmpty()) {
			c.getSource().sendFailure(Component.translatable("ai_companion.msg.resource_not_allowed", raw));
			return 0;
		}
		PlanLimits lim = AiCompanionConfig.planLimits();
		// The requested count is capped by the configured plan limit; for example, with a
		// `maxQuantity` of 64, `mine iron 200` queues 64. Radius and risk come from the same
		// limits, and the remaining fields are left empty or zero.
		PlanStep s = new PlanStep(Goal.MINE_RESOURCE, key.get(), Math.min(count, lim.maxQuantity()),
				lim.defaultRadius(), true, lim.defaultRisk(), "", "", "", 0);
		return step(c, s);
	}

	private static int skill(CommandContext<CommandSourceStack> c, String target) throws CommandSyntaxException {
		CompanionEntity e = own(c);
		if (e == null) {
			return 0;
		}
		String id = StringArgumentType.getString(c, "id");
		// The outcome depends entirely on the skill registry. A failure reports both status and
		// message, and the command result mirrors `success`.
		SkillResult r = AiCompanionMod.skills().cast(e.brain(), id, target, true);
		if (r.success()) {
			ok(c, Component.literal(id + ": " + r.message()));
		} else {
			c.getSource().sendFailure(Component.literal(id + ": " + r.status() + " - " + r.message()));
		}
		return r.success() ? 1 : 0;
	}

	private static int give(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		CompanionEntity e = own(c);
		if (e == null) {
			return 0;
		}
		// The number of items returned by the entity is shown in the confirmation message.
		int n = e.giveInventoryTo(player(c));
		ok(c, Component.translatable("ai_companion.msg.inventory_returned", n));
		return 1;
	}

	private static int skin(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		CompanionEntity e = own(c);
		if (e == null) {
			return 0;
		}
		String id = StringArgumentType.getString(c, "id");
		// The id is validated against `CompanionSkins`, because the argument is a free word and
		// suggestions do not restrict what can be typed.
		if (!CompanionSkins.isValid(id)) {
			c.getSource().sendFailure(Component.literal(
					"unknown skin, available: " + CompanionSkins.IDS));
			return 0;
		}
		e.setSkin(id);
		ok(c, Component.literal("skin: " + id));
		return 1;
	}

	/**
	 * Sharing checks the persistent index, not a loaded entity, so it works while the companion is
	 * unloaded. The confirmation is sent even when nothing changed, but the result is 1 only when
	 * `share`/`unshare` reports a change, for example 0 when sharing with a player already on the
	 * list.
	 */
	private static int share(CommandContext<CommandSourceStack> c, boolean add) throws CommandSyntaxException {
		ServerPlayer owner = player(c);
		ServerPlayer other = EntityArgument.getPlayer(c, "player");
		CompanionIndex idx = CompanionIndex.get(c.getSource().getServer());
		if (idx.entry(owner.getUUID()).isEmpty()) {
			c.getSource().sendFailure(Component.translatable("ai_companion.msg.no_companion"));
			return 0;
		}
		boolean changed = add
				? idx.share(owner.getUUID(), other.getUUID())
				: idx.unshare(owner.getUUID(), other.getUUID());
		ok(c, Component.translatable(add ? "ai_companion.msg.shared" : "ai_companion.msg.unshared", other.getName()));
		return changed ? 1 : 0;
	}

	private static int debug(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		// A missing companion does not stop this handler: global LLM, web and skill diagnostics
		// are printed first. Only the entity-specific section needs `e`, and in that case the
		// result is 0 after `own` has already sent its failure.
		CompanionEntity e = own(c);
		LlmService llm = AiCompanionMod.llm();
		// A null service means the LLM backend is off and the companion runs rule-based.
		if (llm != null) {
			LlmService.Stats st = llm.stats();
			ok(c, Component.literal("LLM: " + llm.config().describe()));
			ok(c, Component.literal("  requests " + st.requests() + ", ok " + st.successes()
					+ ", failed " + st.failures() + ", avg " + st.avgLatencyMs() + "ms, last "
					+ st.lastLatencyMs() + "ms, circuit " + st.circuit() + ", queued " + st.queued()));
			// The last-error line is printed only when the stored error string is non-empty.
			if (!st.lastError().isEmpty()) {
				ok(c, Component.literal("  last error: " + st.lastError()));
			}
		} else {
			ok(c, Component.literal("LLM: disabled (rule-based)"));
		}
		ok(c, Component.literal("Web: " + WebBridge.status()));
		ok(c, Component.literal("Skills: " + AiCompanionMod.skills().ids()
				+ " adapters " + AiCompanionMod.skills().adapterStatus()));
		if (e == null) {
			return 0;
		}
		CompanionBrain b = e.brain();
		ok(c, Component.literal("Entity " + e.getUUID() + " gen " + b.generation()
				+ " pos " + e.blockPosition().toShortString()
				+ " target " + (e.getTarget() == null ? "-" : e.getTarget().getType().getDescription().getString())
				+ " retreat " + b.isRetreating()));
		ok(c, Component.literal("Dialogue last suppression: " + b.dialogue().lastSuppression()));
		// Shows at most the first five entries of the task history, in the order the history
		// stream yields them.
		for (var r : b.tasks().history().stream().limit(5).toList()) {
			ok(c, Component.literal("  " + r.id() + " " + r.description() + " -> " + r.state()
					+ " " + r.outcome()).withStyle(ChatFormatting.GRAY));
		}
		return 1;
	}

	private static int memoryShow(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		CompanionEntity e = own(c);
		if (e == null) {
			return 0;
		}
		// The summary is requested with a 3000 limit, and a blank summary is shown as "(empty)".
		// It is split on newlines because each chat component is sent as a separate line.
		String s = e.brain().memory().promptSummary(3000);
		if (s.isBlank()) {
			s = "(empty)";
		}
		for (String line : s.split("\n")) {
			ok(c, Component.literal(line));
		}
		return 1;
	}

	private static int memoryClear(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		CompanionEntity e = own(c);
		if (e == null) {
			return 0;
		}
		// Both the long-term memory and the dialogue history are cleared, so earlier conversation
		// is also dropped, not just remembered facts.
		e.brain().memory().clear();
		e.brain().dialogue().history().clear();
		ok(c, Component.translatable("ai_companion.msg.memory_cleared"));
		return 1;
	}

	private static int memoryMark(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		CompanionEntity e = own(c);
		if (e == null) {
			return 0;
		}
		ServerPlayer p = player(c);
		String name = StringArgumentType.getString(c, "name");
		// The location is taken from the player's current block position and dimension, not the
		// companion's. A false return from `setLocation` is reported as an invalid name.
		boolean ok = e.brain().memory().setLocation(new CompanionMemory.Location(
				name, p.level().dimension().location().toString(), p.getBlockX(), p.getBlockY(), p.getBlockZ(),
				true, "marked by owner"));
		if (ok) {
			ok(c, Component.translatable("ai_companion.msg.location_saved", name,
					p.blockPosition().toShortString()));
		} else {
			c.getSource().sendFailure(Component.literal("invalid location name"));
		}
		return ok ? 1 : 0;
	}

	private static int memoryForget(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		CompanionEntity e = own(c);
		if (e == null) {
			return 0;
		}
		// Removal is by exact name; the command result is 1 only if a location was actually
		// removed.
		boolean removed = e.brain().memory().removeLocation(StringArgumentType.getString(c, "name"));
		ok(c, Component.literal(removed ? "forgotten" : "no such location"));
		return removed ? 1 : 0;
	}

	/**
	 * The number of loaded profiles becomes the command result. Load errors from the last load are
	 * summarised as a count, and the reload command lists them in detail.
	 */
	private static int personalityList(CommandContext<CommandSourceStack> c) {
		for (PersonalityProfile p : AiCompanionMod.personalities().all().values()) {
			ok(c, Component.literal(p.id() + " - " + p.displayName()
					+ " [" + p.language() + ", " + p.source() + "]"));
		}
		List<PersonalityLoader.LoadError> errs = AiCompanionMod.personalities().lastReport().errors();
		if (!errs.isEmpty()) {
			ok(c, Component.literal(errs.size() + " profile errors; see /companion personality reload")
					.withStyle(ChatFormatting.RED));
		}
		return AiCompanionMod.personalities().all().size();
	}

	private static int personalityShow(CommandContext<CommandSourceStack> c) {
		String id = StringArgumentType.getString(c, "id");
		Optional<PersonalityProfile> p = AiCompanionMod.personalities().get(id);
		if (p.isEmpty()) {
			c.getSource().sendFailure(Component.literal("unknown personality " + id));
			return 0;
		}
		showProfile(c, p.get());
		return 1;
	}

	/**
	 * Prints the header, description and two lines of trait values formatted to one decimal place,
	 * for example a formality of 0.75 shows as 0.8. It is shared by `show` and `info`.
	 */
	private static void showProfile(CommandContext<CommandSourceStack> c, PersonalityProfile p) {
		ok(c, Component.literal("== " + p.displayName() + " (" + p.id() + ", schema "
				+ p.schemaVersion() + ", " + p.source() + ")").withStyle(ChatFormatting.GOLD));
		ok(c, Component.literal(p.description()));
		var v = p.values();
		ok(c, Component.literal(String.format(
				"formality %.1f humor %.1f sarcasm %.1f curiosity %.1f friendliness %.1f assertiveness %.1f",
				v.formality(), v.humor(), v.sarcasm(), v.curiosity(), v.friendliness(), v.assertiveness())));
		ok(c, Component.literal(String.format(
				"expressiveness %.1f initiative %.1f risk %.1f verbosity %.1f | speech %s combat %s explore %s",
				v.emotionalExpressiveness(), v.initiative(), v.riskTolerance(), v.verbosity(),
				p.speechLevel(), p.combatBehavior(), p.explorationBehavior())));
	}

	private static int personalitySet(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		CompanionEntity e = own(c);
		if (e == null) {
			return 0;
		}
		String id = StringArgumentType.getString(c, "id");
		// The id is checked against the registry before it is applied, so the brain is never given
		// an unknown personality id.
		if (AiCompanionMod.personalities().get(id).isEmpty()) {
			c.getSource().sendFailure(Component.literal("unknown personality " + id));
			return 0;
		}
		e.brain().setPersonality(id);
		ok(c, Component.translatable("ai_companion.msg.personality_set", e.getName(), id));
		return 1;
	}

	private static int personalityInfo(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		CompanionEntity e = own(c);
		if (e == null) {
			return 0;
		}
		// Shows the brain's active profile rather than a registry entry, together with the current
		// overrides map and mood.
		var pc = e.brain().personality();
		showProfile(c, pc.profile());
		ok(c, Component.literal("Overrides: " + e.brain().overrides().asMap()
				+ "  mood: " + pc.emotion().describe()));
		return 1;
	}

	private static int personalityOverride(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		CompanionEntity e = own(c);
		if (e == null) {
			return 0;
		}
		// `set` returns an error text when the key or value is rejected; nothing else changes in
		// that case.
		Optional<String> err = e.brain().overrides().set(
				StringArgumentType.getString(c, "key"), StringArgumentType.getString(c, "value"));
		if (err.isPresent()) {
			c.getSource().sendFailure(Component.literal(err.get()));
			return 0;
		}
		// After a successful override, the entity's custom name is rewritten from the active
		// profile's display name, so a change that affects the name shows on the entity straight
		// away. Reset below does the same after clearing.
		e.setCustomName(Component.literal(e.brain().personality().profile().displayName()));
		ok(c, Component.literal("override set: " + e.brain().overrides().asMap()));
		return 1;
	}

	private static int personalityReset(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		CompanionEntity e = own(c);
		if (e == null) {
			return 0;
		}
		e.brain().overrides().clear();
		e.setCustomName(Component.literal(e.brain().personality().profile().displayName()));
		ok(c, Component.literal("overrides cleared"));
		return 1;
	}

	/**
	 * Reloads all profiles, prints the summary with the loaded ids and then each error in red. The
	 * result is the loaded count, which is 0 if every profile failed.
	 */
	private static int personalityReload(CommandContext<CommandSourceStack> c) {
		PersonalityRegistry.Report r = AiCompanionMod.reloadPersonalities();
		ok(c, Component.literal(r.summary() + ": " + r.loaded()));
		for (PersonalityLoader.LoadError err : r.errors()) {
			ok(c, Component.literal(err.source() + ": " + err.message()).withStyle(ChatFormatting.RED));
		}
		return r.loaded().size();
	}

	/**
	 * Gives exactly the `debug` output and result, including the 0 result when the operator has no
	 * loaded companion.
	 */
	private static int backendStatus(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		return debug(c);
	}

	private static int backendTest(CommandContext<CommandSourceStack> c) {
		LlmService llm = AiCompanionMod.llm();
		if (llm == null) {
			c.getSource().sendFailure(Component.literal("LLM disabled"));
			return 0;
		}
		MinecraftServer server = c.getSource().getServer();
		CommandSourceStack src = c.getSource();
		ok(c, Component.literal("testing " + llm.config().describe() + " ..."));
		// Sends a fixed JSON-only prompt whose expected reply contains non-ASCII characters, so
		// the echoed text shows whether such characters come back intact. The command returns 1 as
		// soon as the request is submitted; success or failure is reported later.
		llm.submit(LlmRequest.of("backend-test",
				"Reply with JSON only.",
				"Return {\"ok\":true,\"pl\":\"zażółć gęślą jaźń\"}", true, null), () -> true)
				.result()
				.whenComplete((r, err) -> server.execute(() -> {
					if (err != null) {
						// Prefers the cause's message, so a wrapping exception does not hide the
						// underlying error; without a cause it uses the exception's own message.
						src.sendFailure(Component.literal("FAILED: "
								+ (err.getCause() != null ? err.getCause().getMessage() : err.getMessage())));
					} else {
						// Whitespace runs in the reply are collapsed to single spaces, then the
						// text is cut to at most 120 characters. For example, a 300-character
						// reply shows its first 120, and a 40-character reply shows in full.
						src.sendSuccess(() -> Component.literal("OK in " + r.latencyMs() + "ms ("
								+ r.model() + "): " + r.text().replaceAll("\\s+", " ").substring(0,
										Math.min(120, r.text().replaceAll("\\s+", " ").length()))), false);
					}
				}));
		return 1;
	}

	private static int backendReset(CommandContext<CommandSourceStack> c) {
		// The service is read again after the rebuild, so the circuit reset applies to whichever
		// service the rebuild left in place. It is skipped when the rebuilt config has the LLM
		// disabled.
		AiCompanionMod.rebuildFromConfig();
		LlmService llm = AiCompanionMod.llm();
		if (llm != null) {
			llm.resetCircuit();
		}
		ok(c, Component.literal("backend rebuilt from config, circuit reset"));
		return 1;
	}
}
