package chatserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the SMS gateway: instead of sending an SMS it prints it to stdout and keeps it,
 * as "number: text", in {@link #sent} for tests to read.
 */
public final class SmsGateway {
    public final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    SmsGateway() {
    }

    void send(String number, String text) {
        String sms = number + ": " + text;
        sent.add(sms);
        System.out.println("SMS " + sms);
    }
}
