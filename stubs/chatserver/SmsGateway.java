package chatserver;

import java.util.*;

/**
 * Part of the chat server's stand-in: stands in for the SMS gateway. Instead of sending an SMS it
 * prints it to stdout and keeps it, as "number: text", in {@link #sent} for tests to read.
 */
public final class SmsGateway {
    public final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    void send(String number, String text) {
        String sms = number + ": " + text;
        sent.add(sms);
        System.out.println("SMS " + sms);
    }
}
