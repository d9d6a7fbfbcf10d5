/*
 * Pairs a field number with a boxed value. The public constructors limit that value to a String,
 * Byte, Short or Integer, and Packet.write chooses the wire kind from the boxed type.
 */
package unnamed;

// One numbered field of a Packet: a String, Byte, Short or Integer.
public final class PacketField {
    public int number;
    public Object value;

    public PacketField(int number, String value) {
        this(number, (Object) value);
    }

    public PacketField(int number, byte value) {
        this(number, (Object) new Byte(value));
    }

    public PacketField(int number, short value) {
        this(number, (Object) new Short(value));
    }

    public PacketField(int number, int value) {
        this(number, (Object) new Integer(value));
    }

    private PacketField(int number, Object value) {
        this.number = number;
        this.value = value;
    }
}
