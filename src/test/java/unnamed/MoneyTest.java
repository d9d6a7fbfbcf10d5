/*
 * Exercises the money screens of a signed-in phone against the ChatServer: the balance on screen
 * 20, a transfer on form 38, top-ups by card on form 29 and by voucher on form 27, the help forms,
 * and the password change on screen 5. The helpers chain: balance signs in and opens screen 20,
 * and card moves on from there to a filled card form. text joins a form's text rows so a test can
 * look for a word in them. Transfers and top-ups are checked through the 909 and 903 packets the
 * server last received.
 */
package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 19: balance, transfer, top-up by card and by voucher, change password, and the help texts. */
public class MoneyTest {
    /** The text rows of a form, joined. */
    static String text(FormScreen form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.itemCount(); i++) {
            // Only items of type 2 count as text; each label is followed by a space, so a form
            // without such rows gives an empty string.
            if (form.getItemType(i) == 2) {
                text.append(form.getLabel(i)).append(' ');
            }
        }
        return text.toString();
    }

    private static Phone balance(ChatServer server) throws Exception {
        Phone phone = Phone.signedIn(server, "ayu");
        // Entries are picked by their shown text, moving down the menu as a user does.
        return phone.soft("Menu").choose("Duwit Ku").choose("Tabungan Ku").awaitScreen(20);
    }

    private static Phone card(Phone phone) {
        // Screen 25 offers the top-up ways. The card form is filled but not sent, so each test
        // presses the amount it wants.
        phone.press("Isi").awaitScreen(25);
        phone.press("Kartu Kredit").awaitScreen(29);
        phone.fill("Jeneng Kartu Kredit", "Ayu Lestari").fill("Nomer Kartu Kredit", "4111111111111111");
        return phone.fill("Expiry Date (MMYY)", "1230").fill("Verification N0. (CVN)", "123");
    }

    @Test
    public void theBalanceShowsAndATransferGoesAfterItsConfirmation() throws Exception {
        ChatServer server = Phone.server("ayu", "budi");
        // A credit of 500 is expected to show as "AUD 5.00", and the 3 typed below is expected as
        // 300 in the 909 packet, so amounts travel in hundredths of the shown unit.
        server.credit("ayu", 500);
        Phone phone = balance(server);
        Phone.check("the balance", text(phone.canvas.panel).contains("AUD 5.00"));

        phone.press("Kirim Duit").awaitScreen(38);
        phone.fill("Jeneng seng Nompo", "budi").fill("Jumlah (AUD)", "3").press("Sampek'ne");
        phone.awaitDialog("Send AUD 3.00 to budi?");
        // A 909 packet already goes out while the confirmation dialog shows, with byte 3 at 1;
        // confirming sends another with byte 3 at 2.
        assertEquals(1, (int) server.lastReceived(909).getByte(3));
        phone.soft("Terus").awaitDialog("AUD 3.00 sent to budi.");
        assertEquals("budi 300 2", server.lastReceived(909).getString(1) + " " + server.lastReceived(909).getInt(2) + " " + server.lastReceived(909).getByte(3));
        phone.soft("Terus").awaitScreen(10);
    }

    @Test
    public void aPaymentBackedOutOfOrRefusedAsksForItsConfirmationAgain() throws Exception {
        ChatServer server = Phone.server("ayu", "budi");
        Phone phone = balance(server).press("Kirim Duit").awaitScreen(38);
        phone.fill("Jeneng seng Nompo", "budi").fill("Jumlah (AUD)", "2").press("Sampek'ne").awaitDialog("Send AUD 2.00 to budi?");
        // Backing out of the confirmation and pressing "Sampek'ne" again brings the same dialog
        // back. After the refusal it comes back once more, and the last 909 packet still has byte
        // 3 at 1.
        phone.soft("Mbalik").press("Sampek'ne").awaitDialog("Send AUD 2.00 to budi?");
        phone.soft("Terus").awaitDialog("Not enough credit.");
        phone.soft("Mbalik").press("Sampek'ne").awaitDialog("Send AUD 2.00 to budi?");
        assertEquals(1, (int) server.lastReceived(909).getByte(3));

        card(phone.soft("Mbalik").soft("Mbalik").awaitScreen(20));
        // Each amount row asks for confirmation first, so no 903 packet exists until "Terus" is
        // pressed.
        phone.press("Isi AUD$20").awaitDialog("recharge AUD$20 through credit card");
        phone.soft("Mbalik").press("Isi AUD$50").awaitDialog("recharge AUD$50 through credit card");
        Phone.check("nothing is paid before the confirmation", server.lastReceived(903) == null);
        phone.soft("Terus").awaitDialog("refused");
        // The refused top-up carries the name on the card in field 7 and the amount in field 10:
        // 50 becomes 5000 at 100 per unit.
        assertEquals("Ayu Lestari 5000", server.lastReceived(903).getString(7) + " " + server.lastReceived(903).getInt(10));
        phone.soft("Mbalik").press("Isi AUD$10").awaitDialog("recharge AUD$10 through credit card");

        phone.soft("Mbalik").soft("Mbalik").awaitScreen(25);
        phone.press("Vocer/opo Kartu").awaitScreen(27);
        // The voucher number goes out in field 9 of a 903 packet, and this one is refused as well.
        phone.fill("Nomer", "998877").press("Isi").awaitDialog("refused");
        assertEquals("998877", server.lastReceived(903).getString(9));
    }

    @Test
    public void eachFormHasItsHelp() throws Exception {
        ChatServer server = Phone.server("ayu");
        // Each help form (39, 26, 28) shows in infoPanel, and "Metu" returns to the form it was
        // opened from (38, 29, 27).
        Phone phone = balance(server).press("Kirim Duit").press("Tulung?").awaitScreen(39);
        Phone.check("the transfer help", text(phone.canvas.infoPanel).contains("credit"));
        phone.soft("Metu").awaitScreen(38);
        phone.soft("Mbalik").press("Isi").press("Kartu Kredit").press("Tulung?").awaitScreen(26);
        Phone.check("the card help", text(phone.canvas.infoPanel).contains("expiry"));
        phone.soft("Metu").awaitScreen(29);
        phone.soft("Mbalik").press("Vocer/opo Kartu").press("Tulung?").awaitScreen(28);
        Phone.check("the voucher help", text(phone.canvas.infoPanel).contains("voucher"));
    }

    @Test
    public void theNewPasswordIsSentAndStored() throws Exception {
        ChatServer server = Phone.server("ayu");
        Phone phone = Phone.signedIn(server, "ayu").soft("Menu").choose("Duwit Ku").choose("Mbenak'ke Kunci").awaitScreen(5);
        // Screen 5 takes the old and the new password, and "Benak'ke" sends them in fields 1 and 2
        // of a 908 packet.
        phone.fill("Kunci", "pw-ayu").fill("Kunci Anyar", "anyar").press("Benak'ke").awaitDialog("di ganti");
        assertEquals("pw-ayu anyar", server.lastReceived(908).getString(1) + " " + server.lastReceived(908).getString(2));
        // After the dialog, the money menu (state 26) is on top again.
        phone.soft("Terus").await("the money menu", () -> phone.canvas.menuState == 26);
        // The result of hasSavedSignIn is not used; the test then reads ServerLink.credentials and
        // expects the new password at index 1.
        ServerLink.hasSavedSignIn();
        assertEquals("anyar", ServerLink.credentials[1]);
    }
}
