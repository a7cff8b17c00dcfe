// Stand-in game server (no registry serves one): the main scoreboard's teams.
package standin;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Teams are kept by name, and each entry belongs to one team at most.
 */
public final class StScoreboard implements Scoreboard {
    private final Map<String, StTeam> teams = new LinkedHashMap<>();

    private final class StTeam implements Team {
        private final Set<String> entries = new HashSet<>();

        @Override
        public void addEntry(String entry) {
            for (StTeam other : teams.values()) other.entries.remove(entry);
            entries.add(entry);
        }

        @Override
        public boolean hasEntry(String entry) { return entries.contains(entry); }
    }

    @Override
    public Team registerNewTeam(String name) {
        // A null name is accepted here, unlike Bukkit, which throws.
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        StTeam team = new StTeam();
        teams.put(name, team);
        return team;
    }

    @Override
    public Team getTeam(String name) { return teams.get(name); }

    @Override
    public Team getEntryTeam(String entry) {
        for (StTeam t : teams.values()) if (t.hasEntry(entry)) return t;
        return null;
    }
}
