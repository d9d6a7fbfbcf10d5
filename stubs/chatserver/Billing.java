package chatserver;

import unnamed.Packet;

/**
 * Stands in for the billing service. Every account starts at 0 and every payment (903 recharge)
 * is refused as unpaid; only a test's own ChatServer.credit call gives an account credit, which
 * call backs (800) and transfers (909) then spend.
 */
final class Billing {
    static final String CURRENCY = "AUD";
    static final int CALL_PRICE = 50;

    static String money(int cents) {
        return CURRENCY + " " + cents / 100 + "." + (cents % 100 < 10 ? "0" : "") + cents % 100;
    }

    Packet balance(Account a) {
        return ChatServer.packet(902, 1, "Your balance is " + money(a.balance) + ".");
    }

    Packet recharge() {
        return ChatServer.packet(0, 2, "Payment refused (unpaid).");
    }

    // 800: field 4 = 1 asks the price, anything else places the call.
    Packet callBack(Account a, String from, String to, int mode) {
        if (mode == 1) {
            return ChatServer.packet(1, 1, "A call from " + from + " to " + to + " costs " + money(CALL_PRICE) + ". Call?");
        }
        if (a.balance < CALL_PRICE) {
            return ChatServer.packet(0, 2, "Not enough credit for the call.");
        }
        a.balance -= CALL_PRICE;
        return ChatServer.packet(1, 1, "Calling " + from + ", then " + to + ".");
    }

    // 909: mode 1 asks to confirm, mode 2 moves the credit.
    Packet transfer(Account a, Account to, int cents, int mode) {
        if (to == null || to == a) {
            return ChatServer.packet(0, 2, "No such recipient.");
        }
        if (mode == 1) {
            return ChatServer.packet(1, 1, "Send " + money(cents) + " to " + to.user + "?");
        }
        if (cents <= 0 || a.balance < cents) {
            return ChatServer.packet(0, 2, "Not enough credit.");
        }
        a.balance -= cents;
        to.balance += cents;
        return ChatServer.packet(1, 1, money(cents) + " sent to " + to.user + ".");
    }
}
