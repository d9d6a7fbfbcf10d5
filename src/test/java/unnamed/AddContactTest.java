/*
 * Adds contacts through the add-contact screens in four ways: by user name into a chosen group, by
 * phone number, and by an MSN, Yahoo! or AIM name. Each addition is checked against the
 * contact-list rows, and the first two also against what was sent or stored. It starts from
 * ContactListTest.twoGroups, so the rows begin as "Friends budi Kerja cici".
 */
package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 7: add a contact by user name, by phone number, and by MSN / Yahoo! / AIM name. */
public class AddContactTest {
    // The label of the first row of this type whose label ends with end: the chat network's own
    // button (5) on form 3, its user-name field (0) on form 4.
    private static String label(Phone phone, int type, String end) {
        // Scans rows from 0 and stops at the first row of the given type whose label ends with
        // end; an empty end takes the first row of that type.
        FormScreen form = phone.canvas.panel;
        int i = 0;
        while (form.getItemType(i) != type || !form.getLabel(i).endsWith(end)) {
            i++;
        }
        return form.getLabel(i);
    }

    @Test
    public void contactsAddedByNameNumberAndImNameJoinTheirGroup() throws Exception {
        ChatServer server = Phone.server("ayu", "budi", "cici", "dedi");
        Phone phone = ContactListTest.twoGroups(server);

        phone.soft("Menu").choose("Nambah Kontak").awaitScreen(3);
        phone.press(label(phone, 5, "")).awaitScreen(4);
        phone.fill(label(phone, 0, "Username"), "Dedi").press("Golek Nomer").press("Terus");
        phone.choose("Kerja").await("dedi in Kerja", () -> ContactListTest.rows().equals("Friends budi Kerja cici dedi "));
        // The add request (type 405) carries the user name in field 12, lower-cased from the typed
        // "Dedi". It also carries 1 in field 24, and in field 2 the group id of row 3, which is
        // Kerja.
        Packet sent = server.lastReceived(405);
        assertEquals("dedi", sent.getString(12));
        assertEquals(1, (int) sent.getInt(24));
        assertEquals(ContactList.getEntry(3).groupId, (int) sent.getInt(2));

        phone.soft("Menu").choose("Nambah Kontak").press("Nomer Telpon").type("0812").type("Eka");
        phone.choose("Friends").await("Eka in Friends", () -> ContactListTest.rows().equals("Friends budi Eka Kerja cici dedi "));
        // Eka sorts in after budi, so row 3 is now the phone-number contact.
        assertEquals("0812", ContactList.getEntry(3).phoneNumber);

        String[] services = {"MSN", "Yahoo!", "AIM"};
        for (int i = 0; i < 3; i++) {
            phone.soft("Menu").choose("Nambah Kontak").press(services[i]).type("im" + i);
            phone.awaitScreen(10);
            // The three chat-network contacts join Friends after Eka, at rows 4, 5 and 6.
            Contact added = ContactList.getEntry(4 + i);
            // Index i picks the field that matches the service: MSN uses msnName, Yahoo! uses
            // yahooId and AIM uses aimName.
            assertEquals("im" + i, new String[] {added.msnName, added.yahooId, added.aimName}[i]);
        }
        assertEquals("Friends budi Eka im0 im1 im2 Kerja cici dedi ", ContactListTest.rows());
    }
}
