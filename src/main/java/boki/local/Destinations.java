package boki.local;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Persistent PTT target selection that survives reconnects and roster replacements. */
public final class Destinations {
    public static final class Choice {
        public final int id;
        public final String label;

        public Choice(int id, String label) {
            this.id = id;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public Roster roster = Roster.EMPTY;
    public int selected = 0;
    /**
     * Reply target checked by canReply(); -1 means none, and offline() resets it.
     */
    public int lastSender = -1;
    private String selectedName = "";

    public void update(Roster current) {
        roster = current;
        if (roster.members.containsKey(selected)) {
            selectedName = roster.members.get(selected);
        }
    }

    public void offline() {
        roster = Roster.EMPTY;
        lastSender = -1;
    }

    public void newSession() {
        offline();
        // TODOS (0) is kept across sessions; a private choice is cleared.
        if (selected != 0) {
            selected = -1;
        }
    }

    public boolean available() {
        // Nothing is available until our own id is positive. A private target must be in the
        // roster and must not be ourselves, since && binds tighter than ||.
        return roster.self > 0 && (selected == 0
                || selected != roster.self && roster.members.containsKey(selected));
    }

    public boolean canReply() {
        return lastSender > 0 && lastSender != roster.self
                && roster.members.containsKey(lastSender);
    }

    public void select(int id) {
        selected = id;
        if (roster.members.containsKey(id)) {
            selectedName = roster.members.get(id);
        }
    }

    public String label() {
        if (selected == 0) return "TODOS";
        if (selected < 0) return "Selecciona destinatario";
        String name = roster.members.containsKey(selected)
                ? roster.members.get(selected) : selectedName;
        return name + " (#" + selected + ")"
                + (available() ? "" : " · desconectado");
    }

    public List<Choice> choices() {
        List<Choice> values = new ArrayList<>();
        values.add(new Choice(0, "TODOS · canal común"));
        for (Map.Entry<Integer, String> member : roster.members.entrySet()) {
            if (member.getKey() != roster.self) {
                values.add(new Choice(member.getKey(),
                        member.getValue() + " (#" + member.getKey() + ")"));
            }
        }
        // Keep listing a saved target that is currently unavailable.
        if (selected != 0 && !available()) {
            values.add(new Choice(selected, label()));
        }
        return values;
    }
}
