/*
 * Represents one message to or from the server as a type, a request id and a set of numbered
 * fields, and converts it to and from a DataInput/DataOutput stream. Each field number appears at
 * most once: adding a field with the same number replaces the old one, so reading repeated numbers
 * keeps the last value in the first one's position. The typed getters return null when a field is
 * missing or has another type, instead of throwing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// A request or reply: type, request id (0 when unasked), numbered fields. Wire format: README.md.
public final class Packet {
    public short type;
    public short id;
    /**
     * Kept in insertion order; write sends the fields in this order.
     */
    private Vector fields = new Vector();

    public Packet(short type) {
        this.type = type;
    }

    // A field of the same number is replaced.
    public void addField(PacketField field) {
        // This is a linear search, and a replaced field keeps its original position.
        for (int i = 0; i < fields.size(); i++) {
            if (((PacketField) fields.elementAt(i)).number == field.number) {
                fields.setElementAt(field, i);
                return;
            }
        }
        fields.addElement(field);
    }

    private Object get(int number) {
        for (int i = 0; i < fields.size(); i++) {
            if (((PacketField) fields.elementAt(i)).number == number) {
                return ((PacketField) fields.elementAt(i)).value;
            }
        }
        return null;
    }

    public String getString(int number) {
        Object value = get(number);
        return value instanceof String ? (String) value : null;
    }

    // Any whole-number field, widened to an Integer.
    public Integer getInt(int number) {
        // The sign is kept when widening: a byte field of -1 gives Integer -1.
        Object value = get(number);
        if (value instanceof Byte) {
            return new Integer(((Byte) value).byteValue());
        }
        if (value instanceof Short) {
            return new Integer(((Short) value).shortValue());
        }
        // A String field, or a missing one, gives null here.
        return value instanceof Integer ? (Integer) value : null;
    }

    public Byte getByte(int number) {
        Object value = get(number);
        // Only a Byte field is returned; a Short or Integer field is not narrowed and gives null.
        return value instanceof Byte ? (Byte) value : null;
    }

    /**
     * Everything is written big-endian: the type, id and field count as shorts, then for each
     * field its number as a short, a kind byte, and the value. Kind 1 is a writeUTF string, 2 a
     * byte, 3 a short, 4 an int.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeShort(type);
        out.writeShort(id);
        out.writeShort(fields.size());
        for (int i = 0; i < fields.size(); i++) {
            PacketField field = (PacketField) fields.elementAt(i);
            out.writeShort(field.number);
            if (field.value instanceof String) {
                out.writeByte(1);
                out.writeUTF((String) field.value);
            } else if (field.value instanceof Byte) {
                out.writeByte(2);
                out.writeByte(((Byte) field.value).byteValue());
            } else if (field.value instanceof Short) {
                out.writeByte(3);
                out.writeShort(((Short) field.value).shortValue());
            } else {
                out.writeByte(4);
                out.writeInt(((Integer) field.value).intValue());
            }
        }
    }

    /**
     * Reads exactly what write produces, and needs the stream to be at the start of a packet. It
     * throws EOFException if the stream ends partway through.
     */
    public static Packet read(DataInputStream in) throws IOException {
        Packet packet = new Packet(in.readShort());
        packet.id = in.readShort();
        // The count is a signed short, so zero or a negative count reads no fields.
        for (int count = in.readShort(); count > 0; count--) {
            int number = in.readShort();
            byte kind = in.readByte();
            // The kind is checked before the value is read, and each read picks the matching
            // constructor, so the boxed type survives a round trip. Any kind other than 1 to 3 is
            // read as an int.
            packet.addField(kind == 1 ? new PacketField(number, in.readUTF())
                    : kind == 2 ? new PacketField(number, in.readByte())
                    : kind == 3 ? new PacketField(number, in.readShort())
                    : new PacketField(number, in.readInt()));
        }
        return packet;
    }
}
