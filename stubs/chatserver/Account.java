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
    final List<Group> groups = new ArrayList<Group>();
    final List<Contact> contacts = new ArrayList<Contact>();
    final Set<String> blocked = new LinkedHashSet<String>();
    final Map<Integer, String> im = new HashMap<Integer, String>();

    Account(String user, String password, String phone, boolean activated) {
        this.user = user;
        this.password = password;
        this.phone = phone;
        this.activated = activated;
    }

    static final class Group {
        final int id;
        String name;

        Group(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** Texts kept under their 402 field numbers: 3 display name, 12 user, 14 MSN, 16 AIM, 18 Yahoo!, 8 phone. */
    static final class Contact {
        static final int[] FIELDS = {3, 12, 14, 16, 18, 8};
        final int id;
        int group;
        final Map<Integer, String> fields = new HashMap<Integer, String>();

        Contact(int id, int group) {
            this.id = id;
            this.group = group;
        }
    }

    // The group of that id, else the first (default) group.
    Group group(Integer id) {
        return groups.stream().filter(g -> id != null && g.id == id).findFirst().orElse(groups.get(0));
    }

    Contact contact(int id) {
        return contacts.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    // This account's contact with that name in that field (12 user, 14 MSN, 16 AIM, 18 Yahoo!), or null.
    Contact listed(int field, String name) {
        return contacts.stream().filter(c -> name.equals(c.fields.get(field))).findFirst().orElse(null);
    }
}
