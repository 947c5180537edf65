/*
 * Drives a projector over a binary framed protocol on the inherited socket connection, with a
 * default port of 43680. Every operation goes through send, which wraps command bytes and optional
 * data in a start byte, address, checksum and stop byte, writes the frame, and collects whatever
 * reply bytes arrive before a read timeout. getStatus chains three such queries and parses fixed
 * offsets from each reply into a BarcoStatus. macroExecute maps a few fixed names to preset
 * command arrays, passes hex or literal text through for send names, and runs any other name as a
 * named macro on a background thread. send is synchronized, so frame exchanges on one instance
 * never interleave.
 */
package com.dallelor.cinema.devices;

import com.dallelor.cinema.Config;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Barco extends TheatreEthernetDevice {
    /**
     * As signed bytes, -2 and -1 go out as 0xFE and 0xFF, and the reply reader in send treats each
     * 0xFF it reads as the end of a frame.
     */
    private final static byte START_BYTE = -2;
    private final static byte STOP_BYTE = -1;
    /**
     * Command bytes for a named macro; the zero-terminated name travels as the data part of the
     * frame.
     */
    private final static byte macroExecuteCommandBytes[] = new byte[]{(byte) 0xE8, (byte) 0x81};
    /**
     * The dowser presets differ only in their first byte and the lamp presets only in their last.
     * All four are sent as command bytes with no data part, so closing at address 0 checksums to
     * 0x23 + 0x42 + 0 = 0x65.
     */
    private final static byte closeDowserCommandBytes[] = new byte[]{0x23, 0x42, 0x0};
    private final static byte openDowserCommandBytes[] = new byte[]{0x22, 0x42, 0x0};
    private final static byte lampOnCommandBytes[] = new byte[]{0x76, 0x1A, 0x1};
    private final static byte lampOffCommandBytes[] = new byte[]{0x76, 0x1A, 0x0};
    private static boolean PulseAppStarted = false;

    /**
     * Sets the default port before any connection is made, and registers the instance in the
     * inherited m_projectors map under its name.
     */
    public Barco(String name) {
        super(name);
        port = "43680";
        m_projectors.put(name, this);
    }

    @Override
    public void setPort(String port) {
        super.setPort(port);
    }

 

    /**
     * Runs three queries in a fixed order and returns null as soon as any of them gets no reply,
     * discarding fields already parsed; only when all three answer does it disconnect. A field
     * whose reply is too short keeps the default of a new BarcoStatus.
     */
    public BarcoStatus getStatus() {
        BarcoStatus bs = new BarcoStatus();
        byte[] sendBytes = new byte[]{(byte) 0x67};
        byte[] recvBytes = send(0x0, sendBytes, null);
        if (recvBytes == null) {
            return null;
        }
        FileLogger.info(Config.DEVICES_LOG, recvBytes.length + " status bytes received " + HexUtils.hexDump(recvBytes));

        if (recvBytes != null && recvBytes.length >= 10) {
            // The lamp counts as on only when bits 7-6 of byte 9 are 01. The byte is
            // sign-extended, so 0x45 (69) shifts to 1 and gives true, while 0xC5 (-59) shifts to
            // -1 and gives false.
            int lampOnByte = recvBytes[9];
            bs.lampOn = (lampOnByte >> 6) == 1;
            FileLogger.info(Config.DEVICES_LOG, "Lamp On " + bs.lampOn);
        }

        sendBytes = new byte[]{(byte) 0x21, (byte) 0x42};
        recvBytes = send(0x0, sendBytes, null);
        if (recvBytes == null) {
            return null;
        }
        FileLogger.info(Config.DEVICES_LOG, recvBytes.length + " shutter bytes received " + HexUtils.hexDump(recvBytes));

        // The shutter flag must be exactly 1 at offset 10; a reply of 10 bytes or fewer counts as
        // closed.
        bs.dowserOpen = recvBytes.length > 10 && recvBytes[10] == 1;
        FileLogger.info(Config.DEVICES_LOG, "Shutter Status " + bs.dowserOpen);

        //Last Executed Macro
        sendBytes = new byte[]{(byte) 0xE8, 0x01};
        recvBytes = send(0x0, sendBytes, null);
        if (recvBytes == null) {
            return null;
        }
        FileLogger.info(Config.DEVICES_LOG, recvBytes.length + " status bytes received " + HexUtils.hexDump(recvBytes));
        if (recvBytes.length > 11) {
            // Skips the first 10 bytes and drops the last 2, decoding with the platform charset. A
            // 20-byte reply yields the 8 characters at offsets 10 to 17, and a 12-byte reply
            // yields an empty name.
            bs.lastMacroExecuted = new String(recvBytes, 10, recvBytes.length - 12);
            FileLogger.info(Config.DEVICES_LOG, "Last macro was " + bs.lastMacroExecuted);
        }

        disconnect();
        return bs;
    }

    @Override
    public synchronized boolean macroExecute(String macroName) {
        System.out.println(name + " Barco macro: " + macroName);
        if (macroName.toLowerCase().equals("close dowser")) {
            try {
                byte[] recvBytes = send(0x0, closeDowserCommandBytes, null);
                if (recvBytes != null) {
                    FileLogger.info(Config.DEVICES_LOG, name + " Dowser Closed");
                    return true;
                } else {
                    FileLogger.info(Config.DEVICES_LOG, name + " Error Closing Dowser");
                }
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Closing Dowser");
            }
        } else if (macroName.toLowerCase().equals("open dowser")) {
            try {
                byte[] recvBytes = send(0x0, openDowserCommandBytes, null);
                if (recvBytes != null) {
                    FileLogger.info(Config.DEVICES_LOG, name + " Dowser Opened");
                    return true;
                } else {
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Opening Dowser");
                }
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Opening Dowser");
            }
        } else if (macroName.toLowerCase().equals("lamp on")) {
            try {
                byte[] recvBytes = send(0x0, lampOnCommandBytes, null);
                if (recvBytes != null) {
                    FileLogger.info(Config.DEVICES_LOG, name + " Lamp On");
                    return true;
                } else {
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Turning Lamp On");
                }
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Turning Lamp On");
            }
        } else if (macroName.toLowerCase().equals("lamp off")) {
            try {
                byte[] recvBytes = send(0x0, lampOffCommandBytes, null);
                if (recvBytes != null) {
                    FileLogger.info(Config.DEVICES_LOG, name + " Lamp Off");
                    return true;
                } else {
                    FileLogger.error(Config.DEVICES_LOG, name + " Error Turning Lamp Off");
                }
            } catch (Exception ex) {
                FileLogger.error(Config.DEVICES_LOG, name + " Error Turning Lamp Off");
            }
        } else if (macroName.toLowerCase().startsWith("send")) {
            // Drops the first five characters, the word send plus one separator. If
            // convertHexToString yields null, the remainder is sent as literal text.
            String send = macroName.substring(5);
            String data = null;
            String converted = convertHexToString(send);
            if (converted == null) {
                data = send;
            } else {
                data = converted;
            }

            if (data == null) {
                FileLogger.error(Config.DEVICES_LOG, name + " Send aborted: null string");
                return false;
            } else {
                // ISO-8859-1 encodes one byte per character, so the copy holds exactly
                // data.length() bytes. The whole payload goes out as command bytes with no data
                // part, and success means only that some reply arrived.
                int dataLen = data.length();
                byte[] dataBytes = new byte[dataLen];
                ArrayUtils.arraycopy(data.getBytes(StandardCharsets.ISO_8859_1), 0, dataBytes, 0, dataLen);
                FileLogger.info(Config.DEVICES_LOG, name + " Executing Macro - " + macroName);
                byte[] recvBytes = send(0x0, dataBytes, null);
                return recvBytes != null;
            }

        } else {
            try {
                final String macroName_final = macroName;
                // Any other name is sent from a separate thread, and true is returned at once,
                // before the macro goes out; its outcome is only logged. The thread's send needs
                // this instance's monitor, so it cannot start until this synchronized method
                // returns.
                Thread thd = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int macroNameLen = macroName_final.length();
                        // one extra zero byte terminates the macro name
                        byte[] cMacroName = new byte[macroNameLen + 1];
                        // Copies as many bytes as the name has characters from its default-charset
                        // encoding; the final slot keeps the zero it got at allocation.
                        ArrayUtils.arraycopy(macroName_final.getBytes(), 0, cMacroName, 0, macroNameLen);
                        FileLogger.info(Config.DEVICES_LOG, name + " Executing Macro - " + macroName_final);

                        try {
                            byte[] recvBytes = send(0x0, macroExecuteCommandBytes, cMacroName);
                            if (recvBytes != null) {
                                FileLogger.info(Config.DEVICES_LOG, name + " Executed Macro - " + macroName_final + " Successfully");
                            } else {
                                FileLogger.error(Config.DEVICES_LOG, name + " Executed Macro - " + macroName_final + " Unsuccessfully");
                            }
                        } catch (Exception ex) {
                            FileLogger.error(Config.DEVICES_LOG, name + " Executed Macro - " + macroName_final + " Unsuccessfully");
                        }
                    }
                },
                        "Barco Execute Macro");
                thd.start();
                return true;
            } catch (Exception ex) {
                ExceptionHandler.logException(0, ex);
            }
        }
        disconnect();
        return false;

    }

    @Override
    public boolean login() {
        return true;
    }

    /**
     * Returns the raw reply bytes, possibly several frames back to back, or null when the
     * connection cannot be made, the write fails twice, or nothing arrives. On a write error it
     * disconnects, reconnects once and rewrites the same buffered frame; a second failure
     * disconnects and gives up.
     */
    public synchronized byte[] send(int projectorAddress, byte[] commandBytes, byte[] dataBytes) {
        if (!ensureConnection()) {
            FileLogger.warn(Config.DEVICES_LOG, name + " ensure connection failed");
            return null;
        }
        boolean success = true;
        // Sums the address and every byte as signed values, so 0xE8 and 0x81 add up to -24 + -127
        // = -151. The remainder can be negative, but write(int) keeps only the low 8 bits: -151
        // goes out as 0x69, the same as (232 + 129) mod 256.
        int checksum = projectorAddress;
        for (int i = 0; i < commandBytes.length; i++) {
            checksum += commandBytes[i];
        }

        if (dataBytes != null) {
            for (int i = 0; i < dataBytes.length; i++) {
                checksum += dataBytes[i];
            }
        }

        checksum = checksum % 256;

        // frame: start, address, command, data, checksum, stop
        bos.reset();
        bos.write(START_BYTE);
        bos.write((byte) projectorAddress);
        bos.write(commandBytes, 0, commandBytes.length);
        if (dataBytes != null) {
            bos.write(dataBytes, 0, dataBytes.length);
        }
        bos.write(checksum);
        bos.write(STOP_BYTE);

        // The frame stays in bos after this write, so the retry after reconnecting sends identical
        // bytes.
        try {
            out.write(bos.toByteArray());
        } catch (IOException ex) {
            ExceptionHandler.logException(0, ex);
            try {
                disconnect();
                if (ensureConnection()) {
                    out.write(bos.toByteArray());
                } else {
                    FileLogger.error(Config.DEVICES_LOG, name + " ensure connection failed");
                    success = false;
                }
            } catch (IOException ex2) {
                ExceptionHandler.logException(0, ex2);
                disconnect();
                success = false;
            }
        }
        if (!success) {
            return null;
        }

        // the projector answers with frames, an acknowledge and then its data, each ending with the stop byte
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            // Waits up to 2 seconds for the first byte, and after each 0xFF the wait drops to 200
            // ms. The timeout surfaces as an IOException that ends the loop, as does end of
            // stream.
            socket.setSoTimeout(2000);
            for (int b = in.read(); -1 != b; b = in.read()) {
                reply.write(b);
                if (STOP_BYTE == (byte) b) {
                    socket.setSoTimeout(200); // a data frame follows at once, if any
                }
            }
        } catch (IOException ex) {
            // no more frames
        }
        // An empty reply becomes null, which every caller here treats as failure.
        return 0 == reply.size() ? null : reply.toByteArray();
    }

}
