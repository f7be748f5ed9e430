// Stand-in for the Paper/Bukkit API type org.bukkit.Sound: a few of the game's sounds with their keys.
package org.bukkit;

public enum Sound {
    ENTITY_LIGHTNING_BOLT_THUNDER("entity.lightning_bolt.thunder"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_WITHER_DEATH("entity.wither.death"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling");

    private final NamespacedKey key;

    Sound(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    public NamespacedKey getKey() {
        return key;
    }
}
