package unnamed;

/**
 * One row of the contact list: a contact (type 1), a group (type 0) or the chat-rooms entry
 * (type 3). Statuses are presence codes: 1 online, 3 busy, 4 away, 99 offline.
 */
public final class Contact {
    public int type;
    public int id = -1;
    public int groupId;
    public String groupName;
    public boolean collapsed;
    public int memberCount;

    public String displayName;
    public String phoneNumber;
    public String username;
    public int usernameStatus = 99;
    public String msnName;
    public int msnStatus = 99;
    public String yahooId;
    public int yahooStatus = 99;
    public String aimName;
    public int aimStatus = 99;
    // the overall status, taken from the first network the contact has
    public int status;

    // a contact: its display name, overall status, id and group
    public Contact(String displayName, int status, int id, int groupId) {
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
        this.id = groupId;
        this.collapsed = collapsed;
        this.memberCount = memberCount;
    }

    // the list's chat-rooms entry
    Contact(String name) {
        this.type = 3;
        this.displayName = name;
    }

    /**
     * Sets one field from its code, as the contact packets name them; numbers arrive as text.
     */
    public void setField(int code, String value) {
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
            default:
                break;
        }
    }

    // A contact can be chatted with only through a network it has a name on.
    public boolean isAvailable() {
        return username != null || msnName != null || yahooId != null || aimName != null;
    }
}
