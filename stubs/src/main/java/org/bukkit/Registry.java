// Stand-in for the Paper/Bukkit API interface org.bukkit.Registry: looks a value up by its key.
package org.bukkit;

import java.util.Arrays;

public interface Registry<T> {
    Registry<Sound> SOUNDS = key -> Arrays.stream(Sound.values())
            .filter(sound -> sound.getKey().equals(key)).findFirst().orElse(null);

    /** Returns the value with that key, or null when there is none. */
    T get(NamespacedKey key);
}
