/*
 * Drives the front panels found on the 1-Wire bus, treating each as 12 switches and 12 LEDs placed
 * in one integer where panel i owns bits 12*i to 12*i+11. Output calls fill a shared 20-byte block
 * with LED masks, flash settings or a command code and write it to one panel or to each panel. A
 * daemon monitor thread polls the panels, reports switch presses and hold tallies to listeners,
 * acknowledges them, and re-sends the recorded LED states when the read-back differs. Bus access
 * and block writes happen under one shared lock, and enumeratePanels must have filled the panel
 * list first.
 */
package com.dallelor.frontpanel;

import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Vector;

public class FrontPanel implements Runnable
{

    /*
         Block location and size constants
     */
    private static final byte LED_SELECT_MASK_POS = 0;
    /**
     * Byte offsets into the block written to a panel. Where the next offset is two bytes later,
     * the field is a two-byte value set with setShort, such as the LED select and LED state masks.
     */
    private static final byte LED_STATE_POS = 2;
    private static final byte FLASH_RATE_POS = 4;
    private static final byte FLASH_COUNT_POS = 5;
    private static final byte SWITCH_ACK_POS = 6;
    private static final byte SWITCH_RESET_POS = 8;
    private static final byte COMMAND_POS = 10;
    private static final byte COMMAND_PARAMETER_POS = 11;
    private static final byte TONE_FREQUENCY_POS = 12;
    private static final byte TONE_COUNT_POS = 13;
    private static final byte TONE_LENGTH_POS = 14;
    private static final byte PERIOD_POS = 16;
    private static final byte ALARM_DURATION_POS = 18;
    private static final byte BLOCK_SIZE = 20;

    /*
         LED on/off constants
     */
    public static final byte LED_OFF = (byte) 0xff;
    /**
     * LED_OFF is the byte -1, so flashLEDs accepts rates from -1 to FLASH_FAST. LED_ON shares the
     * value 0 with FLASH_CONTINUOUS, and flashLEDs treats rate 0 as steady on.
     */
    public static final byte LED_ON = (byte) 0x00;

    /*
         LED Flash Rate constants
     */
    public static final byte FLASH_SLOW = 1;
    /**
     * Written to the flash rate byte. A flash with count zero at one of these rates is recorded in
     * that rate's mask so the monitor thread can send it again.
     */
    public static final byte FLASH_MEDIUM = 2;
    public static final byte FLASH_FAST = 3;
    public static final byte FLASH_CONTINUOUS = 0;

    /*
         Front Panel COMMAND constants
     */
    public static final byte NO_COMMAND = 0;
    /**
     * Command codes placed at COMMAND_POS, with any argument such as brightness, volume or sound
     * id placed at COMMAND_PARAMETER_POS.
     */
    public static final byte RESET = 1;
    public static final byte SET_PANEL_BRIGHTNESS = 2;
    public static final byte PLAY_SOUND = 3;
    public static final byte SET_AUDIO_VOLUME = 4;
    public static final byte SOUND_ALARM = 5;
    public static final byte SILENCE_ALARM = 6;

    /**
     * Holds the monitor thread once it has started. A non-null value stops monitorSwitches from
     * starting a second thread.
     */
    private Thread _thd = null;

    /**
     * Milliseconds the monitor thread sleeps after each pass. It is read again on every pass, so a
     * change made through monitorSwitches(int) takes effect at the next sleep.
     */
    private int _monitorRate = 5000; // default to 5 seconds
    private Vector _listeners = new Vector();
    /**
     * One output buffer reused by every write. It is filled and sent only while _oneWireLock is
     * held, so two writers cannot mix their fields.
     */
    private final byte[] _writeBlock = new byte[BLOCK_SIZE];
    /**
     * For each switch bit from 0 to 11, the number of consecutive reads in which that switch was
     * seen pressed. It is set back to zero when the release is reported.
     */
    private int[] _switchPresses = new int[12];
    /**
     * LED word read back from the panel polled most recently.
     */
    private int _leds = 0;
    private int _ledsMask = 0;		// remember what we told the leds to do
    private boolean _checkLeds = true;
    /**
     * Channels last commanded steady on, with the next three masks holding channels set to flash
     * without end at each rate. The monitor thread sends these masks again when the read-back LEDs
     * disagree with _ledsMask.
     */
    private int _onMask = 0;
    private int _slowFlashMask = 0;
    private int _medFlashMask = 0;
    private int _fastFlashMask = 0;
    private int _ignoreMask = 0;	// used to mask out flashing leds

    /**
     * Number of panels found and their 64-bit device addresses, in the order of the bus device
     * list.
     */
    private int _panelCount = 0;
    private long _panels[] = null;

    // Guards all access to the 1-Wire bus so that reads and writes
    // from different threads do not interleave.
    private final Object _oneWireLock = new Object();

    /**
     * Returns the array stored in the field itself, so changes to its elements are seen by this
     * object.
     */
    public long[] getPanels()
    {
        return _panels;
    }

    /**
     * Builds the panel list in two passes over the bus device list. The first pass counts the
     * entries whose low byte is 0xFA to size the array, and the second fills it, reusing
     * _panelCount as the insert index. If the list cannot be read, the stack trace is printed and
     * the panel list becomes empty, so later output calls throw their no-panels exception.
     */
    public void enumeratePanels()
    {
        _panelCount = 0;

        long[] devices = new long[0];
        try
        {
            devices = JANOS.getExternalDeviceList();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // front panels have the family code 0xFA
        for (int i = 0; i < devices.length; i++)
        {
            if ((devices[i] & 0xFF) == 250L)
            {
                _panelCount++;
            }
        }

        _panels = new long[_panelCount];

        _panelCount = 0;
        for (int i = 0; i < devices.length; i++)
        {
            if ((devices[i] & 0xFF) == 250L)
            {
                _panels[_panelCount++] = devices[i];
            }
        }
    }

    public FrontPanel()
    {
        // enumerate our devices
        enumeratePanels();
    }

    /**
     * Throws NullPointerException when the index is at or past the panel count or the stored
     * address is zero. Otherwise it returns the address as lowercase hex with no leading zeros.
     */
    public String getHexAddress(int panel)
    {
        if (panel >= _panelCount || _panels[panel] == 0)
        {
            throw new NullPointerException("Panel does not exist at " + panel);
        }
        return (Long.toHexString(_panels[panel]));
    }

    /**
     * Vector.contains compares with equals, so a listener equal to one already present is not
     * added a second time.
     */
    public void addListener(FrontPanelListener listener)
    {
        if (!_listeners.contains(listener))
        {
            _listeners.addElement(listener);
        }
    }

    /**
     * Stores the new sleep period, then starts the monitor thread unless it is already running.
     */
    public void monitorSwitches(int rate)
    {
        _monitorRate = rate;

        monitorSwitches();
    }

    public void monitorSwitches()
    {
        if(_thd == null)
        {
            _thd = new Thread(this, "Monitor Switches");
            // A daemon thread does not keep the JVM running on its own.
            _thd.setDaemon(true);
            _thd.start();
        }
    }

    public int getLeds()
    {
        return (_leds);
    }

    /**
     * Monitor loop that never returns. Each pass decides whether to poll, reads each panel under
     * the lock, then sleeps _monitorRate milliseconds. An exception while reading one panel is
     * logged and the loop goes on to the next panel.
     */
    public void run()
    {
        int i, tmp = 0, tmp2 = 0, mask = 0;
        int pendingTallyMask = 0;
        int switches;
        byte[] block = null;
        FrontPanelListener fpl;

        long nextPingTime = JANOS.uptimeMillis() + 10000L;
        boolean readFrontPanel = false;

        while (true)
        {
            // read the panels at least every 10 seconds
            readFrontPanel = false;


            // The test is strictly greater than, so the timed read happens on the first pass after
            // 10 s have gone by. With the default 5000 ms sleep, passes fall near 0, 5, 10 and 15
            // s, which puts the first timed read near 15 s.
            if (JANOS.uptimeMillis() > nextPingTime)
            {
                nextPingTime = JANOS.uptimeMillis() + 10000L;
                readFrontPanel = true;
            }

            // read the panels right away if any device on the 1-Wire bus is alarming
            long[] alarmingDevices = null;
            synchronized (_oneWireLock)
            {
                try
                {
                    // Any alarming device on the bus triggers a poll in this pass, not only
                    // panels. If the query fails, the trace is printed and the list stays null, so
                    // no early read happens.
                    alarmingDevices = JANOS.getAlarmingDeviceList();
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
            if (alarmingDevices != null && alarmingDevices.length != 0)
            {
                readFrontPanel = true;
            }


            if (readFrontPanel)
            {
                // The 10 s timer restarts after every poll, including one triggered by an alarm.
                // The timed poll therefore fires only after 10 s with no other reads.
                nextPingTime = JANOS.uptimeMillis() + 10000L;
                // check all of our Control Panels 
                for (i = 0; i < _panelCount; i++)
                {
                    try
                    {
                        synchronized (_oneWireLock)
                        {
                            block = JANOS.readDeviceBlock(_panels[i]);
                            if (block != null)
                            {
                                // A block is used only when it has exactly four bytes: the
                                // pressed-switch word at offset 0 and the LED word at offset 2. A
                                // null block or any other length skips this panel without a
                                // message.
                                if (block.length == 4)
                                {
                                    switches = ArrayUtils.getShort(block, 0);
                                    _leds = ArrayUtils.getShort(block, 2);

                                    if (_checkLeds && (_leds != _ledsMask))
                                    {
                                        // The XOR picks out the channels that differ. Only the log
                                        // text depends on whether they equal _ignoreMask; the
                                        // masks are sent again either way. Example: _ledsMask
                                        // 0x005 and _leds 0x001 give 0x004, which prints the
                                        // ignoring message when _ignoreMask is 0x004.
                                        tmp = _leds ^ _ledsMask;
                                        if (tmp == _ignoreMask)
                                        {
                                            System.out.println("Oh no the LEDS are WRONG!  " + _leds + " != " + _ledsMask + " but we are ignoring these anyway");
                                        }
                                        else
                                        {
                                            System.out.println("Oh no the LEDS are WRONG!  " + _leds + " != " + _ledsMask);
                                        }

                                        if (_onMask != 0)
                                        {
                                            // This thread already holds _oneWireLock here. Java
                                            // monitors are reentrant, so the nested synchronized
                                            // blocks in commandLEDs and flashLEDs do not block.
                                            // The masks span all panels, so every panel with
                                            // recorded bits is written, not only the panel just
                                            // read.
                                            commandLEDs(_onMask, _onMask);
                                        }
                                        if (_slowFlashMask != 0)
                                        {
                                            flashLEDs(_slowFlashMask, FLASH_SLOW, 0);
                                        }
                                        if (_medFlashMask != 0)
                                        {
                                            flashLEDs(_medFlashMask, FLASH_MEDIUM, 0);
                                        }
                                        if (_fastFlashMask != 0)
                                        {
                                            flashLEDs(_fastFlashMask, FLASH_FAST, 0);
                                        }
                                    }

                                    // keep ignoring only those LEDs that are still lit
                                    if (((_ignoreMask != 0) & ((_ignoreMask ^ _leds) != 0)))
                                    {
                                        // Example: with _ignoreMask 0x006 and _leds 0x002, bit 2
                                        // is dropped and 0x002 remains. When _ignoreMask equals
                                        // _leds, nothing changes.
                                        _ignoreMask &= _leds;
                                    }

                                    if (switches != 0 || pendingTallyMask != 0)
                                    {
                                        // Walks the 12 switch bits. A set bit adds one to that
                                        // switch's tally and marks it pending. A clear bit with a
                                        // nonzero tally means the switch was released: listeners
                                        // get switchPressed with channel tmp2+1+12*i and the
                                        // tally, and the tally is cleared. For example, bit 3 on
                                        // panel 1 released after three held reads reports channel
                                        // 16 with count 3.
                                        for (tmp = switches, tmp2 = 0, mask = 1; tmp2 < 12; tmp >>= 1, mask <<= 1, tmp2++)
                                        {
                                            if ((tmp & 0x1) == 1)
                                            {
                                                _switchPresses[tmp2]++;
                                                pendingTallyMask |= mask;
                                            }
                                            else if (_switchPresses[tmp2] > 0)
                                            {
                                                int numListeners = _listeners.size();
                                                for (int o = 0; o < numListeners; o++)
                                                {
                                                    fpl = (FrontPanelListener) _listeners.elementAt(o);
                                                    fpl.switchPressed(this, (tmp2 + 1 + (i * 12)), _switchPresses[tmp2]);
                                                }
                                                pendingTallyMask &= ~mask;
                                                _switchPresses[tmp2] = 0;
                                            }
                                        }
                                    }

                                    // Each read that shows pressed switches is reported as a whole
                                    // word shifted into the panel's 12-bit slot. For example,
                                    // switch bit 0 on panel 1 arrives as 0x1000. The same word is
                                    // then acknowledged to that panel.
                                    if (switches != 0)
                                    {
                                        int numListeners = _listeners.size();
                                        for (int o = 0; o < numListeners; o++)
                                        {
                                            fpl = (FrontPanelListener) _listeners.elementAt(o);
                                            fpl.switchesPressed(this, switches << (12 * i));
                                        }
                                        // acknowledgeSwitches takes the lock this thread already
                                        // holds, which reentrancy allows. If it fails, the
                                        // exception is caught below and logged.
                                        acknowledgeSwitches(i, switches);
                                    }

                                    // read the same panel again while switches are held or tallies are pending
                                    if (switches != 0 || pendingTallyMask != 0)
                                    {
                                        // Decrementing i makes the for loop read this panel again
                                        // at once, without sleeping. A held switch is therefore
                                        // polled continuously, and its tally counts reads rather
                                        // than time.
                                        i--;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        ExceptionHandler.logException(0, "Error reading User Control Panel", e);
                    }
                }
            }
            try
            {
                // An interrupt is logged and the loop carries on, so it does not end the thread.
                Thread.sleep(_monitorRate);
            }
            catch (InterruptedException e)
            {
                ExceptionHandler.logException(0, e);
            }
        }
    }

    /**
     * Writes a zeroed block to the given panel with only the switch mask set at SWITCH_ACK_POS. It
     * expects a panel index below _panelCount. Failures are logged and then rethrown to the
     * caller.
     */
    public void acknowledgeSwitches(int panel, int switches) throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException("There are no Control Panels Connected");
        }

        try
        {
            synchronized (_oneWireLock)
            {
                ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE, (byte) 0x0);
                ArrayUtils.setShort(_writeBlock, SWITCH_ACK_POS, (short) switches);
                JANOS.writeDeviceBlock(_panels[panel], _writeBlock);
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.logException(0, "Error acknowledging switches", e);
            throw e;
        }
    }

    /**
     * Resets all connected control panels
     *
     * @throws IOException
     * @throws Exception
     */
    public void resetPanels() throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException("There are no Control Panels Connected");
        }

        try
        {
            // Each panel gets its own locked write, so other threads may use the bus between
            // panels. The first failure is logged and rethrown, and the panels after it are not
            // reset.
            for (int i = 0; i < _panelCount; i++)
            {
                synchronized (_oneWireLock)
                {
                    ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE, (byte) 0x0);
                    _writeBlock[COMMAND_POS] = RESET;    // Reset the CPU
                    JANOS.writeDeviceBlock(_panels[i], _writeBlock);
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.logException(0, "Error resetting panels", e);
            throw e;
        }
    }

    /**
     * Sets the brightness of all the LEDS.
     *
     * @param brightness the brightness level
     */
    public void setLedBrightness(byte brightness) throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException("There are no Control Panels Connected");
        }

        try
        {
            // Sends the brightness byte unchanged to each panel, in the same per-panel locked
            // pattern as resetPanels. An exception stops the loop at the failing panel.
            for (int i = 0; i < _panelCount; i++)
            {
                synchronized (_oneWireLock)
                {
                    ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE, (byte) 0x0);
                    _writeBlock[COMMAND_POS] = SET_PANEL_BRIGHTNESS;
                    _writeBlock[COMMAND_PARAMETER_POS] = brightness;
                    JANOS.writeDeviceBlock(_panels[i], _writeBlock);
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.logException(0, "Error setting LED brightness", e);
            throw e;
        }
    }

    /**
     * Sets the volume level
     *
     * @param volume the new volume level
     * @throws IOException
     * @throws Exception
     */
    public void setVolume(byte volume) throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException("There are no Control Panels Connected");
        }

        try
        {
            // The volume byte goes to each panel in turn, and an exception ends the loop at the
            // panel that failed.
            for (int i = 0; i < _panelCount; i++)
            {
                synchronized (_oneWireLock)
                {
                    ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE, (byte) 0x0);
                    _writeBlock[COMMAND_POS] = SET_AUDIO_VOLUME;
                    _writeBlock[COMMAND_PARAMETER_POS] = volume;
                    JANOS.writeDeviceBlock(_panels[i], _writeBlock);
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.logException(0, "Error setting volume", e);
            throw e;
        }
    }

    /**
     * Commands a single LED to the given state
     *
     * @param channel The 1-based channel number
     * @param state   The channel's state
     * @throws IOException
     * @throws Exception
     */
    public void commandLED(int channel, int state) throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException("There are no Control Panels Connected");
        }

        try
        {
            // Valid channels run from 1 to 12 times the panel count. Channel 14 selects bit 13,
            // which commandLEDs routes to bit 1 of panel 1. The state is shifted to the same
            // position, and commandLEDs records only the state bits that fall under the selected
            // mask.
            if ((channel < 1) || (channel > (_panelCount * 12)))
            {
                throw new IllegalArgumentException("Invalid Channel");
            }

            commandLEDs((1 << (channel - 1)), (state << (channel - 1)));
        }
        catch (Exception e)
        {
            ExceptionHandler.logException(0, "Error commanding the control panel LED", e);
            throw e;
        }
    }

    public void commandLEDs(int channelsMask, int stateMask) throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException("There are no Control Panels Connected");
        }

        try
        {
            for (int i = 0; i < _panelCount; i++)
            {
                // Splits the panel-wide masks into each panel's 12-bit slice, and a panel whose
                // channelsMask slice is zero is not written. Example: channelsMask 0x3000 gives 0
                // for panel 0 and 0x003 for panel 1.
                int mask = (channelsMask >> (i * 12)) & 0xFFF;

                if (mask != 0)
                {
                    int state = (stateMask >> (i * 12)) & 0xFFF;
                    synchronized (_oneWireLock)
                    {
                        ArrayUtils.setShort(_writeBlock, LED_SELECT_MASK_POS, (short) mask);
                        ArrayUtils.setShort(_writeBlock, LED_STATE_POS, (short) state);
                        ArrayUtils.arrayFill(_writeBlock, 4, BLOCK_SIZE, (byte) 0x0);

                        _checkLeds = false;
                        JANOS.writeDeviceBlock(_panels[i], _writeBlock);
                        System.out.println(Long.toHexString(_panels[i]) + " - command leds Write Block:\r\n" + HexUtils.hexDump(_writeBlock));
                        // After the write succeeds, the selected bits of _ledsMask and _onMask are
                        // replaced by the commanded state, and unselected channels keep their
                        // values. If the write throws, neither mask changes.
                        _ledsMask &= ~mask;
                        _ledsMask |= (state & mask);
                        _onMask &= ~mask;
                        _onMask |= (state & mask);
                        _checkLeds = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.logException(0, "Error commanding the Control Panel LEDs", e);
            throw e;
        }
    }

    /**
     * Flashes a single LED
     *
     * @param channel   The 1-based channel number
     * @param flashRate The rate to flash
     * @param count     The number of times to flash
     * @throws IOException
     * @throws Exception
     */
    public void flashLED(int channel, int flashRate, int count) throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException("There are no Control Panels Connected");
        }

        try
        {
            if ((channel < 1) || (channel > (_panelCount * 12)))
            {
                throw new IllegalArgumentException("Invalid Channel");
            }

            flashLEDs((1 << (channel - 1)), flashRate, count);
        }
        catch (Exception e)
        {
            ExceptionHandler.logException(0, "Error flashing the Control Panel LED", e);
            throw e;
        }
    }

    public void flashLEDs(int ledMask, int flashRate, int count) throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException("There are no Control Panels Connected");
        }


        // Before switching to steady on, any selected LED recorded as flashing is first commanded
        // off through commandLEDs. That call clears those bits in _ledsMask and _onMask but leaves
        // the flash masks as they were.
        if (LED_ON == flashRate) // switching to steady on
        {
            if (0 != (ledMask & _fastFlashMask))
            {
                System.out.println("commanding leds that are currently flashing fast.  turn them off.  we will later turn them back on");
                commandLEDs(ledMask, 0);
            }
            if (0 != (ledMask & _medFlashMask))
            {
                System.out.println("commanding leds that are currently flashing medium.  turn them off.  we will later turn them back on");
                commandLEDs(ledMask, 0);
            }
            if (0 != (ledMask & _slowFlashMask))
            {
                System.out.println("commanding leds that are currently flashing slow.  turn them off.  we will later turn them back on");
                commandLEDs(ledMask, 0);
            }
        }

        try
        {
            for (int i = 0; i < _panelCount; i++)
            {
                int mask = (ledMask >> (i * 12)) & 0xFFF;

                if (mask != 0)
                {
                    // The rate is checked only for panels that have selected bits. A mask that
                    // selects no panel returns with no check and no write. Accepted rates run from
                    // -1 (off) to FLASH_FAST.
                    if ((flashRate < LED_OFF) || (flashRate > FLASH_FAST))
                    {
                        throw new IllegalArgumentException("Invalid Flash Rate");
                    }

                    synchronized (_oneWireLock)
                    {
                        ArrayUtils.setShort(_writeBlock, LED_SELECT_MASK_POS, (short) mask);
                        // Off writes a zero state word. Every other rate writes the selection mask
                        // itself as the state, with the rate and count bytes alongside it.
                        if (flashRate == LED_OFF)
                        {
                            ArrayUtils.setShort(_writeBlock, LED_STATE_POS, (short) 0);
                        }
                        else
                        {
                            ArrayUtils.setShort(_writeBlock, LED_STATE_POS, (short) mask);
                        }

                        _writeBlock[FLASH_RATE_POS] = (byte) flashRate;
                        _writeBlock[FLASH_COUNT_POS] = (byte) count;
                        ArrayUtils.arrayFill(_writeBlock, SWITCH_ACK_POS, BLOCK_SIZE, (byte) 0x0);

                        _checkLeds = false;
                        JANOS.writeDeviceBlock(_panels[i], _writeBlock);
                        System.out.println(Long.toHexString(_panels[i]) + " - flash leds Write Block:\r\n" + HexUtils.hexDump(_writeBlock));

                        // A count of zero records the channels as lasting, in _ledsMask and in the
                        // mask for their rate. A nonzero count adds them only to _ignoreMask. Rate
                        // -1 clears them from every mask. For example, FLASH_SLOW with count 0 on
                        // mask 0x010 sets bit 4 in _ledsMask and in _slowFlashMask.
                        if (flashRate >= LED_ON && count == 0)
                        {
                            _ledsMask |= mask;
                            switch (flashRate)
                            {
                                case LED_ON:
                                    _onMask |= mask;
                                    break;
                                case FLASH_SLOW:
                                    _slowFlashMask |= mask;
                                    break;
                                case FLASH_MEDIUM:
                                    _medFlashMask |= mask;
                                    break;
                                case FLASH_FAST:
                                    _fastFlashMask |= mask;
                                    break;
                            }
                        }
                        else if (flashRate >= LED_ON && count != 0)
                        {
                            _ignoreMask |= mask;
                        }
                        else
                        {
                            _ledsMask &= ~mask;
                            _onMask &= ~mask;
                            _slowFlashMask &= ~mask;
                            _medFlashMask &= ~mask;
                            _fastFlashMask &= ~mask;
                        }
                        _checkLeds = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.logException(0, "Error flashing the Control Panel LEDs", e);
            throw e;
        }
    }

    /**
     * Plays the specified sound
     *
     * @param soundId the sound id
     * @throws IOException
     * @throws Exception
     */
    public void playSound(byte soundId) throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException("There are no Control Panels Connected");
        }

        try
        {
            synchronized (_oneWireLock)
            {
                ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE / 2, (byte) 0x0);
                _writeBlock[COMMAND_POS] = PLAY_SOUND;
                _writeBlock[COMMAND_PARAMETER_POS] = soundId;
                // Sound, alarm and silence commands are written only to the first panel in the
                // list.
                JANOS.writeDeviceBlock(_panels[0], _writeBlock);
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.logException(0, "Error playing control panel sound", e);
            throw e;
        }
    }

    /**
     * Sounds an alarm on the first panel
     *
     * @param toneFrequency the tone frequency
     * @param toneCount     the number of tones
     * @param toneLength    length of each tone
     * @param period        period between tones
     * @param duration      duration of the alarm
     * @param volume        the alarm volume
     * @throws IOException
     * @throws Exception
     */
    public void soundAlarm(byte toneFrequency,
                           byte toneCount,
                           short toneLength,
                           short period,
                           short duration,
                           byte volume)
            throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException("There are no Control Panels Connected");
        }

        try
        {
            synchronized (_oneWireLock)
            {
                // All alarm settings travel in one block. Volume goes in the command parameter
                // byte, frequency and count in single bytes, and length, period and duration in
                // two-byte fields at their offsets.
                ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE, (byte) 0x0);
                _writeBlock[COMMAND_POS] = SOUND_ALARM;
                _writeBlock[COMMAND_PARAMETER_POS] = volume;
                _writeBlock[TONE_FREQUENCY_POS] = toneFrequency;
                _writeBlock[TONE_COUNT_POS] = toneCount;
                ArrayUtils.setShort(_writeBlock, TONE_LENGTH_POS, toneLength);
                ArrayUtils.setShort(_writeBlock, PERIOD_POS, period);
                ArrayUtils.setShort(_writeBlock, ALARM_DURATION_POS, duration);
                JANOS.writeDeviceBlock(_panels[0], _writeBlock);
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.logException(0, "Error playing control panel sound", e);
            throw e;
        }
    }

    /**
     * Silences a playing alarm
     *
     * @throws IOException
     * @throws Exception
     */
    public void silenceAlarm() throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException("There are no Control Panels Connected");
        }

        try
        {
            synchronized (_oneWireLock)
            {
                ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE, (byte) 0x0);
                // Only the command byte is set, so the zeroed block carries no alarm settings.
                _writeBlock[COMMAND_POS] = SILENCE_ALARM; // Silence alarm on panel 0
                JANOS.writeDeviceBlock(_panels[0], _writeBlock);
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.logException(0, "Error playing control panel sound", e);
            throw e;
        }
    }
}
