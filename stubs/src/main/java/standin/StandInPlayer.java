// Stand-in for a player on the stand-in Minecraft server: what the player receives is printed as
// "[name] ...", text as plain text.
package standin;

import java.io.PrintStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

final class StandInPlayer implements Player {
    private final String name;
    private final PrintStream out;
    private GameMode gameMode = GameMode.SURVIVAL;
    boolean op;
    Player killer;

    StandInPlayer(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    static String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    void chat(Component message) {
        out.println("[" + name + "] chat: " + plain(message));
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Any permission is granted exactly when op is set, whereas Bukkit resolves each
        // permission through attachments and the permission's declared default.
        return op;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
        out.println("[" + name + "] game mode: " + mode);
    }

    @Override
    public Location getLocation() {
        // A fixed location, not where the player actually is as on a real server.
        return new Location(0, 64, 0);
    }

    @Override
    public void showTitle(Title title) {
        out.println("[" + name + "] title: " + plain(title.title()) + " | subtitle: " + plain(title.subtitle()));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        out.println("[" + name + "] sound: " + sound.getKey() + " volume " + volume + " pitch " + pitch);
    }
}
