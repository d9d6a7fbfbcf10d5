package chatserver;

import java.util.*;

/**
 * Part of the chat server's stand-in: an account with its groups, contacts, blocked names and
 * stored IM accounts (905 field numbers).
 */
final class Account {
    final String user;
    String password, phone, code;
    boolean activated;
    int balance;
    byte presence;
    // Group names by id, in order; the first is the default group.
    final Map<Integer, String> groups = new LinkedHashMap<>();
    final List<Contact> contacts = new ArrayList<>();
    final Set<String> blocked = new LinkedHashSet<>();
    final Map<Integer, String> im = new HashMap<>();

    Account(String user, String password, String phone, boolean activated) {
        this.user = user;
        this.password = password;
        this.phone = phone;
        this.activated = activated;
    }

    /** Texts kept under their 402 field numbers: 3 display name, 12 user, 14 MSN, 16 AIM, 18 Yahoo!, 8 phone. */
    static final class Contact {
        static final int[] FIELDS = {3, 12, 14, 16, 18, 8};
        final int id;
        int group;
        final Map<Integer, String> fields = new HashMap<>();

        Contact(int id, int group) {
            this.id = id;
            this.group = group;
        }
    }

    // That group id if it is one, else the default group's.
    int group(Integer id) {
        return groups.containsKey(id) ? id : groups.keySet().iterator().next();
    }

    Contact contact(int id) {
        return contacts.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    // This account's contact with that name in that field (12 user, 14 MSN, 16 AIM, 18 Yahoo!), or null.
    Contact listed(int field, String name) {
        return contacts.stream().filter(c -> name.equals(c.fields.get(field))).findFirst().orElse(null);
    }
}
