/*
 * Opens budi's details form from the contact list, changes his display name and AIM name, and
 * checks the new row, the stored contact and the update request. It then moves him to Kerja and
 * removes cici after confirming. It starts from ContactListTest.twoGroups.
 */
package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 8: a contact's details shown and changed, a contact moved to another group, one removed. */
public class ContactDetailsTest {
    @Test
    public void detailsChangeThenTheContactMovesAndAnotherGoes() throws Exception {
        ChatServer server = Phone.server("ayu", "budi", "cici");
        Phone phone = ContactListTest.twoGroups(server);

        ContactListTest.select(phone, "budi").soft("Menu").choose("Ndeloki Detail").awaitScreen(9);
        FormScreen form = phone.canvas.panel;
        // Form values 1 and 4 both show the user name.
        assertEquals("budi", form.getValue(1));
        assertEquals("budi", form.getValue(4));
        phone.fill("Tampilan Jeneng", "Budi S").fill("Jeneng Mu AIM", "budiaim").press("Benak'ke");
        phone.await("the new name", () -> ContactListTest.rows().equals("Friends Budi S Kerja cici "));
        assertEquals("budiaim", ContactList.getEntry(2).aimName);
        // The update request (type 407) carries the AIM name in field 16.
        assertEquals("budiaim", server.lastReceived(407).getString(16));

        phone.soft("Menu").choose("Pindah soko Grup").choose("Kerja");
        phone.await("Budi S in Kerja", () -> ContactListTest.rows().equals("Friends Kerja cici Budi S "));
        // After the move, row 2 is Kerja, and the move request (type 411) carries its group id in
        // field 2.
        assertEquals(ContactList.getEntry(2).groupId, (int) server.lastReceived(411).getInt(2));

        ContactListTest.select(phone, "cici").soft("Menu").choose("Mbusek Kontak").awaitDialog("cici");
        phone.soft("Terus").await("cici gone", () -> ContactListTest.rows().equals("Friends Kerja Budi S "));
    }
}
