package pl.weltetec.aicompanion.command;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.ServerChatEvent;

import pl.weltetec.aicompanion.config.AiCompanionConfig;
import pl.weltetec.aicompanion.entity.CompanionEntity;

/**
 * Reroutes player chat addressed to a companion into its brain. The
 * configured prefix followed by a name addresses a companion; a bare
 * address ("<name>, ...") addresses the player's own. The message still
 * appears in chat for nearby players.
 */
public final class ChatBridge {
  private ChatBridge() {}

  public static void onChat(ServerChatEvent event) {
    ServerPlayer player = event.getPlayer();
    String raw = event.getRawText();
    if (raw == null || raw.isBlank()) {
      return;
    }
    String prefix = AiCompanionConfig.CHAT_PREFIX.get();
    // With no prefix configured, only the bare form can match, so chat without a comma or colon
    // is left alone early.
    if (prefix.isEmpty() && !raw.contains(",") && !raw.contains(":")) {
      return;
    }
    CompanionEntity target = null;
    String message = null;

    String lower = raw.toLowerCase(Locale.ROOT);
    if (!prefix.isEmpty() && lower.startsWith(prefix.toLowerCase(Locale.ROOT))) {
      // "<prefix> <name> <message>"; "ai" or "companion" as the name means the player's own.
      String rest = raw.substring(prefix.length()).strip();
      int sp = rest.indexOf(' ');
      String name = sp < 0 ? rest : rest.substring(0, sp);
      String text = sp < 0 ? "" : rest.substring(sp + 1);
      // A trailing comma or colon is dropped, so "ai, follow" and "ai: follow" both resolve.
      name = name.replaceAll("[,:]$", "");
      // "ai" or "companion" passes no name, which selects the player's own companion without a
      // name check.
      if (name.equalsIgnoreCase("ai") || name.equalsIgnoreCase("companion")) {
        target = CompanionService.commandable(player, null);
      } else {
        target = CompanionService.commandable(player, name);
      }
      message = text;
    } else {
      // Bare form: "<name>, ..." / "<name>: ..." for the owner's own companion.
      CompanionEntity own = CompanionService.commandable(player, null);
      if (own != null) {
        String name = own.getName().getString();
        if (lower.startsWith(name.toLowerCase(Locale.ROOT) + ",")
            || lower.startsWith(name.toLowerCase(Locale.ROOT) + ":")) {
          target = own;
          // The text after the name and separator keeps its leading space, e.g. "Name, come" gives
          // " come". The blank check below still rejects "Name," on its own.
          message = raw.substring(name.length() + 1);
        }
      }
      if (target == null) {
        return; // plain chat untouched
      }
    }
    // A prefix and name with nothing after them is dropped here.
    if (target == null || message == null || message.isBlank()) {
      return;
    }
    // Hand the message to the brain on the server thread.
    CompanionEntity t = target;
    String m = message;
    player.server.execute(() -> {
      if (t.isAlive() && t.brain() != null) {
        t.brain().onPlayerMessage(player, m);
      }
    });
  }
}
