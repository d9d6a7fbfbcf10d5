/*
 * Holds one row of the contact list. A row is a person with a name and a status on each network, a
 * group with its collapse state and member count, or the single chat-rooms entry. The constructors
 * fix the type, and setField fills a person from server data one code at a time.
 */
package unnamed;

// A contact (type 1), group (type 0) or the chat-rooms entry (type 3). Status 1 online, 3 busy,
// 4 away, 99 offline.
public final class Contact {
    public int type;
    /**
     * -1 until set; the chat-rooms entry keeps -1.
     */
    public int id = -1;
    public int groupId;
    public String groupName;
    public boolean collapsed;
    public int memberCount;

    public String displayName;
    public String phoneNumber;
    public String username;
    /**
     * Every network starts offline (99) until a status arrives.
     */
    public int usernameStatus = 99;
    public String msnName;
    public int msnStatus = 99;
    public String yahooId;
    public int yahooStatus = 99;
    public String aimName;
    public int aimStatus = 99;
    // overall: that of the first network the contact has
    public int status;

    public Contact(String displayName, int status, int id, int groupId) {
        // ChatPanel also builds its temporary partners here, with status 1, id 1 and group 0.
        this.type = 1;
        this.displayName = displayName;
        this.status = status;
        this.id = id;
        this.groupId = groupId;
    }

    // a group; its id is its groupId
    public Contact(String name, int groupId, boolean collapsed, int memberCount) {
        this.type = 0;
        this.groupName = name;
        this.displayName = name;
        this.groupId = groupId;
        // ContactList.find searches by id, so copying the groupId here lets groups be found by the
        // same lookup.
        this.id = groupId;
        this.collapsed = collapsed;
        this.memberCount = memberCount;
    }

    // the list's chat-rooms entry
    Contact(String name) {
        this.type = 3;
        this.displayName = name;
    }

    // numbers arrive as text
    public void setField(int code, String value) {
        // Unknown codes are ignored. Text that is not a number, given for a numeric code, throws
        // NumberFormatException, and fields set before that stay set.
        switch (code) {
            case 53:
                id = Integer.parseInt(value);
                break;
            case 54:
                groupId = Integer.parseInt(value);
                break;
            case 4:
                displayName = value;
                break;
            case 1:
                phoneNumber = value;
                break;
            case 57:
                username = value;
                break;
            case 58:
                usernameStatus = Integer.parseInt(value);
                break;
            case 59:
                msnName = value;
                break;
            case 60:
                msnStatus = Integer.parseInt(value);
                break;
            case 75:
                yahooId = value;
                break;
            case 76:
                yahooStatus = Integer.parseInt(value);
                break;
            case 77:
                aimName = value;
                break;
            case 78:
                aimStatus = Integer.parseInt(value);
                break;
            case 69:
                status = Integer.parseInt(value);
                break;
        }
    }

    // has a name on some network to chat through
    public boolean isAvailable() {
        // Statuses are not checked, so a contact offline everywhere still counts if it has a name.
        return username != null || msnName != null || yahooId != null || aimName != null;
    }
}
