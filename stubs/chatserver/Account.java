package chatserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the chat server's stand-in: an account with its groups, contacts, blocked names and
 * stored IM accounts (905 field numbers).
 */
final class Account {
    final String user;
    String password, phone, code;
    boolean activated;
    int balance;
    byte presence = 1;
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

    /** Texts kept under their 402 field numbers: 3 display name, 8 phone, 12 user, 14 MSN, 16 AIM, 18 Yahoo!. */
    static final class Contact {
        static final int[] FIELDS = {3, 8, 12, 14, 16, 18};
        final int id;
        int group;
        final Map<Integer, String> fields = new HashMap<Integer, String>();

        Contact(int id, int group) {
            this.id = id;
            this.group = group;
        }

        String user() {
            return fields.get(12);
        }
    }

    // The group of that id, the first (default) group for null, else null.
    Group group(Integer id) {
        return groups.stream().filter(g -> id == null || g.id == id).findFirst().orElse(null);
    }

    Contact contact(Integer id) {
        return contacts.stream().filter(c -> id != null && c.id == id).findFirst().orElse(null);
    }

    // This account's contact for that user name, or null.
    Contact listed(String name) {
        return contacts.stream().filter(c -> name.equals(c.user())).findFirst().orElse(null);
    }
}
