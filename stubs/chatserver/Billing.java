package chatserver;

import unnamed.Packet;

/**
 * Part of the chat server's stand-in: stands in for the billing service. Every account starts at 0
 * and every payment (903 recharge) is refused as unpaid; only a test's own ChatServer.credit call
 * gives an account credit, which call backs (800, 50 cents) and transfers (909) then spend.
 */
final class Billing {
    static final String CURRENCY = "AUD";

    static String money(int cents) {
        return CURRENCY + " " + cents / 100 + "." + (cents % 100 < 10 ? "0" : "") + cents % 100;
    }

    static Packet balance(Account a) {
        return ChatServer.packet(902, 1, "Your balance is " + money(a.balance) + ".");
    }

    static Packet recharge() {
        return ChatServer.result("Payment refused (unpaid).", null);
    }

    // 800: mode 1 asks the price, anything else places the call.
    static Packet callBack(Account a, String from, String to, int mode) {
        return mode == 1 ? ChatServer.result(null, "A call from " + from + " to " + to + " costs " + money(50) + ". Call?")
                : ChatServer.result(pay(a, 50), "Calling " + from + ", then " + to + ".");
    }

    // 909: mode 1 asks to confirm, mode 2 moves the credit.
    static Packet transfer(Account a, Account to, int cents, int mode) {
        if (to == null) {
            return ChatServer.result("No such recipient.", null);
        }
        if (mode == 1) {
            return ChatServer.result(null, "Send " + money(cents) + " to " + to.user + "?");
        }
        String refused = pay(a, cents);
        if (refused == null) {
            to.balance += cents;
        }
        return ChatServer.result(refused, money(cents) + " sent to " + to.user + ".");
    }

    // Takes the cents from the balance: null, or the refusal.
    private static String pay(Account a, int cents) {
        if (cents <= 0 || a.balance < cents) {
            return "Not enough credit.";
        }
        a.balance -= cents;
        return null;
    }
}
