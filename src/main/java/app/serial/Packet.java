/*
 * Builds outgoing frames (header, length, address, command, optional payload, checksum) and parses
 * incoming ones. Sending constructors assemble frame and append the checksum; the buffer
 * constructor fills fields only when its trailing checksum matches. calcChecksum serves both
 * directions.
 */
package app.serial;

public class Packet {

    private byte header;
    private byte length;
    private byte address;
    private byte command;
    private byte[] data;
    private byte checksum;
    private byte[] frame;


    public Packet(byte address, byte command, byte[] data) {
        header = (byte) 0xA0;
        // Counts address, command, payload and checksum, e.g. 2 data bytes give 5; held in one
        // byte, so totals above 127 read as negative.
        length = (byte) (data.length + 3);
        this.address = address;
        this.command = command;
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        frame = new byte[data.length + 5];
        frame[0] = header;
        frame[1] = length;
        frame[2] = this.address;
        frame[3] = this.command;
        System.arraycopy(this.data, 0, frame, 4, this.data.length);
        checksum = calcChecksum(frame, 0, frame.length - 1);
        frame[frame.length - 1] = checksum;
    }

    public Packet(byte address, byte command) {
        header = (byte) 0xA0;
        length = 3;
        this.address = address;
        this.command = command;
        frame = new byte[length + 2];
        frame[0] = header;
        frame[1] = length;
        frame[2] = this.address;
        frame[3] = this.command;
        checksum = calcChecksum(frame, 0, frame.length - 1);
        frame[frame.length - 1] = checksum;
    }

    public Packet(byte[] buffer, int size) {
        frame = new byte[size];
        System.arraycopy(buffer, 0, frame, 0, size);
        byte myCheckSum = calcChecksum(frame, 0, frame.length - 1);
        byte frameCheckSum = buffer[size - 1];
        // On mismatch only frame is set; header, address and command stay 0 and getData returns
        // null.
        if (myCheckSum != frameCheckSum) {
            return;
        }
        header = buffer[0];
        length = buffer[1];
        address = buffer[2];
        command = buffer[3];
        checksum = buffer[size - 1];
        // A 5-byte frame has no payload, so data stays null.
        if (size > 5) { // 有效载荷内容
            data = new byte[size - 5];
            System.arraycopy(buffer, 4, data, 0, size - 5);
        }
    }


    /**
     * Returns the two's complement of the byte sum over [offset, offset+length), so a full frame
     * sums to 0 mod 256: A0 03 01 72 sums to 0x116, low byte 0x16, checksum 0xEA.
     */
    public static byte calcChecksum(final byte[] data, int offset, int length) {
        byte cs = 0;
        for (int i = offset; i < offset + length; i++) {
            cs += data[i];
        }
        cs = (byte) (((~cs + 1) & 0xff));
        return cs;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getFrame() {
        return frame;
    }

    public byte getCommand() {
        return command;
    }

    public byte getHeader() {
        return header;
    }

    public byte getAddress() {
        return address;
    }

}
