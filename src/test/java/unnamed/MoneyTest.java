package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 19: balance, top-up by card and by voucher, transfer, change password, and the help texts. */
public class MoneyTest {
    /** The text rows of a form, joined. */
    static String text(FormScreen form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.itemCount(); i++) {
            if (form.getItemType(i) == 2) {
                text.append(form.getLabel(i)).append(' ');
            }
        }
        return text.toString();
    }

    private static Phone signedIn(ChatServer server) throws Exception {
        Phone phone = Phone.signedIn(server, "ayu");
        return phone.soft("Menu").choose("Duwit Ku");
    }

    @Test
    public void theBalanceShowsAndBothTopUpsAreRefusedUnpaid() throws Exception {
        ChatServer server = Phone.server("ayu");
        Phone phone = signedIn(server).choose("Tabungan Ku").awaitScreen(20);
        Phone.check("the balance", text(phone.canvas.panel).contains("AUD 0.00"));

        phone.press("Isi").awaitScreen(25);
        phone.press("Kartu Kredit").awaitScreen(29);
        phone.fill("Jeneng Kartu Kredit", "Ayu Lestari").fill("Nomer Kartu Kredit", "4111111111111111");
        phone.fill("Expiry Date (MMYY)", "1230").fill("Verification N0. (CVN)", "123");
        phone.press("Isi AUD$20").awaitDialog("recharge AUD$20 through credit card");
        Phone.check("nothing is paid before the confirmation", server.lastReceived(903) == null);
        phone.soft("Terus").awaitDialog("refused");
        assertEquals("Ayu Lestari", server.lastReceived(903).getString(7));
        assertEquals(2000, (int) server.lastReceived(903).getInt(10));
        phone.soft("Mbalik").press("Tulung?").awaitScreen(26);
        Phone.check("the card help", text(phone.canvas.chatPanel).contains("expiry"));
        phone.soft("Metu").awaitScreen(29);

        phone.soft("Mbalik").awaitScreen(25);
        phone.press("Vocer/opo Kartu").awaitScreen(27);
        phone.fill("Nomer", "998877").press("Isi").awaitDialog("refused");
        assertEquals("998877", server.lastReceived(903).getString(9));
        phone.soft("Mbalik").press("Tulung?").awaitScreen(28);
        Phone.check("the voucher help", text(phone.canvas.chatPanel).contains("voucher"));
    }

    @Test
    public void aTransferIsConfirmedThenRefusedWithoutCreditAndDoneWithCredit() throws Exception {
        ChatServer server = Phone.server("ayu", "budi");
        Phone phone = signedIn(server).choose("Tabungan Ku").awaitScreen(20);
        phone.press("Kirim Duit").awaitScreen(38);
        phone.fill("Jeneng seng Nompo", "budi").fill("Jumlah (AUD)", "2").press("Sampek'ne");
        phone.awaitDialog("Send AUD 2.00 to budi?");
        assertEquals(1, (int) server.lastReceived(909).getByte(3));
        phone.soft("Terus").awaitDialog("Not enough credit.");
        assertEquals(200, (int) server.lastReceived(909).getInt(2));

        server.credit("ayu", 500);
        phone.soft("Mbalik").fill("Jumlah (AUD)", "3").press("Sampek'ne").awaitDialog("Send AUD 3.00 to budi?");
        phone.soft("Terus").awaitDialog("AUD 3.00 sent to budi.");
        phone.soft("Terus").awaitScreen(10);
        phone.soft("Menu").choose("Duwit Ku").choose("Tabungan Ku").awaitScreen(20);
        Phone.check("the balance fell", text(phone.canvas.panel).contains("AUD 2.00"));
        phone.press("Kirim Duit").press("Tulung?").awaitScreen(39);
        Phone.check("the transfer help", text(phone.canvas.chatPanel).contains("credit"));
    }

    @Test
    public void theNewPasswordSignsIn() throws Exception {
        ChatServer server = Phone.server("ayu");
        Phone phone = signedIn(server).choose("Mbenak'ke Kunci").awaitScreen(5);
        phone.fill("Kunci", "pw-ayu").fill("Kunci Anyar", "anyar").press("Benak'ke").awaitDialog("di ganti");
        phone.soft("Terus").await("the money menu", () -> phone.canvas.menuState == 26);
        ServerLink.hasSavedSignIn();
        assertEquals("anyar", ServerLink.credentials[1]);
        new Peer(server, "ayu", "anyar");
    }
}
