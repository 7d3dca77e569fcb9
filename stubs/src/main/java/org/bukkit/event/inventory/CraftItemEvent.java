/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent extends InventoryClickEvent {
    private final Recipe recipe;

    public CraftItemEvent(final Recipe recipe, final HumanEntity whoClicked) {
        super(whoClicked);
        this.recipe = recipe;
    }

    public Recipe getRecipe() {
        return recipe;
    }
}
