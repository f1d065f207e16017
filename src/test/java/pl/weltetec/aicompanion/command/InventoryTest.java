/*
 * Checks companion status, items and armor handed over with /use, their return, and skin changes,
 * by typing console lines and reading both the player's messages and inventory. count() totals a
 * player's items by id path, and told() with a start index checks only messages after a recorded
 * point. Handing over goes to the companion's 27 free slots, and a stack that does not fit stays
 * with the player.
 */
package pl.weltetec.aicompanion.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static pl.weltetec.aicompanion.command.ModeTest.summoned;
import static pl.weltetec.aicompanion.command.SummonTest.last;
import static pl.weltetec.aicompanion.command.SummonTest.told;

import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;

import pl.weltetec.aicompanion.TestServer;
import pl.weltetec.aicompanion.entity.CompanionEntity;

/** Status, give back, hand over items and armor, skin. */
class InventoryTest {

    /**
     * Sums stack sizes over every slot whose item id path equals id; the namespace is ignored, so
     * "dirt" matches minecraft:dirt.
     */
    static int count(TestServer s, String id) {
        var inv = s.player("Player").getInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (BuiltInRegistries.ITEM.getKey(inv.getItem(i).getItem()).getPath().equals(id)) n += inv.getItem(i).getCount();
        }
        return n;
    }

    @Test
    void statusShowsTheCompanionOrItsLastKnownPlace() {
        try (TestServer s = TestServer.withConfig(ModeTest.EN, "Player")) {
            s.type("/companion status");
            told(s, "You have no companion here");
            s.type("/companion summon");
            s.type("/companion status");
            told(s, "== Jinx (trickster) ==", "HP 40/40  mana 100/100  mode FOLLOW  mood ", "Task: none",
                    "Holding: Air  free slots: 27/27", "Brain: rule-based (LLM disabled)");
            s.type("/companion stay");
            s.type("/tp 2 64 0");
            s.type("/companion ask explore");
            // n marks the message count, so the checks below only see the status that the
            // empty-hand right-click prints.
            int n = last(s, "Player");
            s.type("/use"); // right-click with an empty hand
            told(s, "Player", n, "Task: task-");
            told(s, "Player", n, "mode STAY");
            s.type("/companion dismiss");
            s.type("/companion status");
            // After a dismiss, status reports the last known place instead of the companion.
            told(s, "Last known: DISMISSED in minecraft:overworld at ");
        }
    }

    @Test
    void handedItemsAndArmorGoToTheCompanionAndComeBack() {
        try (TestServer s = summoned()) {
            CompanionEntity c = s.companion("Player");
            s.type("/give iron_sword");
            s.type("/use");
            assertEquals(Items.IRON_SWORD, c.getMainHandItem().getItem(), "arms itself with the sword");
            s.type("/give iron_helmet");
            s.type("/use");
            assertEquals(Items.IRON_HELMET, c.getItemBySlot(EquipmentSlot.HEAD).getItem());
            s.type("/give diamond_helmet");
            s.type("/use");
            assertEquals(Items.DIAMOND_HELMET, c.getItemBySlot(EquipmentSlot.HEAD).getItem());
            // Equipping the diamond helmet returned the iron one to the player.
            assertEquals(1, count(s, "iron_helmet"), "the old helmet came back");

            s.player("Player").getInventory().selected = 1; // the helmet is in the hand slot; scroll to the next
            s.type("/give cobblestone 40");
            s.type("/use");
            s.type("/companion status");
            told(s, "Inventory: 40x minecraft:cobblestone");
            assertEquals(0, count(s, "cobblestone"));
            // /sneak is toggled on for a sneaking right-click, which returns the items, and
            // toggled off again after it.
            s.type("/sneak");
            s.type("/use");
            told(s, "Returned 40 items to you.");
            assertEquals(40, count(s, "cobblestone"));
            s.type("/sneak");

            s.player("Player").getInventory().selected = 2;
            // The companion has 27 free slots, so 27 stacks of 64 dirt fit and the 28th stays with
            // the player. /companion give then returns 27 × 64 = 1728, which leaves the player
            // with 64 × 28 = 1792.
            for (int i = 0; i < 28; i++) {
                s.type("/give dirt 64");
                s.type("/use");
            }
            told(s, "Your companion's inventory is full.");
            assertEquals(64, count(s, "dirt"));
            s.type("/companion give");
            told(s, "Returned 1728 items to you.");
            assertEquals(64 * 28, count(s, "dirt"));
        }
    }

    @Test
    void skinChangesOnlyToAKnownOne() {
        try (TestServer s = summoned()) {
            s.type("/companion skin wise_one");
            s.type("/companion skin dragon");
            // "dragon" is refused with the list of known skins, so the skin stays wise_one.
            told(s, "skin: wise_one", "unknown skin, available: [default, wise_one, orin, steve, alex]");
            assertEquals("wise_one", s.companion("Player").getSkin());
        }
    }
}
