/*
 * Keeps an in-memory catalogue of attached external modules, built from the registry entries under
 * Externals/DeviceOrder, and hands out snapshot arrays of it per module type. Class initialisation
 * registers the singleton as a registry listener and runs a first enumeration, and a later change
 * to externals/$present rebuilds the catalogue. Each rebuild clears every list and the address
 * map. For each order key it then parses the type and index, resolves the stored hex address
 * through ExternalDeviceFactory, and files the module in the shared lists and at its 1-based slot
 * in the matching type list. Every getter and every rebuild locks on INSTANCE, so a getter never
 * sees a half-built catalogue.
 */
package com.dallelor.janoslib.externalio;

import com.lanlarex.janoslib.messagepump.RegistryModifiedHandler;
import com.lanlarex.janoslib.utils.ThreadElapsed;
import com.dallelor.janoslib.messaging.RegistryMessageListener;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.system.JANOS;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalDeviceOrder implements RegistryMessageListener
{
	/**
	 * Singleton used both as the registry listener and as the lock guarding every list and map
	 * below.
	 */
	private final static ExternalDeviceOrder INSTANCE = new ExternalDeviceOrder();
	private static final String PRESENT_DEVICES_REGISTRY_STRING = "externals/$present";
	private static final String DEVICE_ORDER_REGISTRY_STRING = "Externals/DeviceOrder";
    /**
     * Matches order keys such as type28_2: group 1 is the type text and group 2 a single-digit
     * 1-based index; find() also lets it match inside a full registry path.
     */
    private static final Pattern DEVICE_ORDER_PATTERN = Pattern.compile("type(\\w+)_(\\d)", Pattern.UNIX_LINES);

	/**
	 * Each type list holds a module at slot number minus one, and slots with no entry hold null,
	 * so arrays copied from these lists can contain nulls.
	 */
	private final static ArrayList<ExternalModule> Type28List = new ArrayList<>(2);
	private final static ArrayList<ExternalModule> Type7EList = new ArrayList<>(2);
	private final static ArrayList<ExternalModule> TypeF9List = new ArrayList<>(2);
	private final static ArrayList<ExternalModule> TypeFAList = new ArrayList<>(2);
	private final static ArrayList<ExternalModule> TypeFBList = new ArrayList<>(2);
	private final static ArrayList<ExternalModule> TypeFDList = new ArrayList<>(2);
	private final static ArrayList<ExternalModule> TypeFEList = new ArrayList<>(2);
	private final static ArrayList<ExternalModule> AllModules = new ArrayList<>(2);
	/**
	 * Keyed by the module's AddressString and filled together with AllModules during enumeration.
	 */
	private final static Hashtable<String, ExternalModule> All_Modules_By_Address = new Hashtable<>();
	/**
	 * Starts at 0, so the first enumerateDevices() call always passes the one-second throttle.
	 */
	private static long Last_Enumeration_time = 0;

	static
	{
		RegistryModifiedHandler.addListener(INSTANCE);
		enumerateDevices();
	}

	public static Type28[] getType28Array()
	{
	        Type28[] types;
	        // Copying under the lock gives the caller its own array that later rebuilds cannot
	        // change, though the modules in it are shared.
	        synchronized(INSTANCE)
	        {
    		types = Type28List.toArray(new Type28[0]);
        }
        return types;
    	}

	 public static Type7E[] getType7EArray()
	    {
	        Type7E[] es;
	        synchronized(INSTANCE)
			{
        	    es = Type7EList.toArray(new Type7E[0]);
			}
	        return es;
	}

	 public static TypeF9[] getTypeF9Array()
	 {
	        TypeF9[] fs;
	        synchronized(INSTANCE)
			{
        	    fs = TypeF9List.toArray(new TypeF9[0]);
        	}
	        return fs;
	}

	 public static TypeFA[] getTypeFAArray()
	 {
	        TypeFA[] fas;
	        synchronized(INSTANCE)
	        {
        	    fas = TypeFAList.toArray(new TypeFA[0]);
        	}
	     return fas;
	}

    public static TypeFB[] getTypeFBArray()
    {
	        TypeFB[] fbs;
	        synchronized(INSTANCE)
	        {
        	    fbs = TypeFBList.toArray(new TypeFB[0]);
        	}
	        return fbs;
	}

    public static TypeFD[] getTypeFDArray()
    {
	        TypeFD[] fds;
	        synchronized(INSTANCE)
	        {
        	    fds = TypeFDList.toArray(new TypeFD[0]);
        	}
	        return fds;
	}

    public static TypeFE[] getTypeFEArray()
    {
	        TypeFE[] fes;
	        synchronized(INSTANCE)
	        {
        	    fes = TypeFEList.toArray(new TypeFE[0]);
        	}
	        return fes;
	}

    /**
     * Unlike the per-type arrays this has no null gaps, and modules appear in the order
     * enumeration visited the order keys.
     */
    public static ExternalModule[] getAllDevices()
    {
    	ExternalModule[] modules;
    	synchronized(INSTANCE)
    	{
    		modules = AllModules.toArray(new ExternalModule[0]);
    	}
    	return modules;
    }

    /**
     * Skips the rebuild unless more than 1000 ms have passed since the last one; for example, a
     * call 400 ms after a rebuild does nothing.
     */
    private static void enumerateDevices()
    {
    	long now = System.currentTimeMillis();
    	long timeSinceLastEnumeration = now - Last_Enumeration_time;
    	final int THRESHOLD = 1000;

    	if (THRESHOLD < timeSinceLastEnumeration)
    	{
    		System.out.println(ThreadElapsed.getElapsed() + "RegistryDeviceOrder.enumerateDevices(), timeSinceLastEnumeration = " + timeSinceLastEnumeration);
    		doRegistryDeviceEnumeration();
    		System.out.println(ThreadElapsed.getElapsed() + "RegistryDeviceOrder.enumerateDevices() complete");
    	}
    }

    /*
     * This method uses registry values to enumerate the devices
     */
	private static void doRegistryDeviceEnumeration()
	{
		// The whole clear-and-rebuild runs under the lock, so getters block until it finishes
		// rather than seeing emptied lists.
		synchronized(INSTANCE)
		{
		    // Stamped at the start, so the throttle window counts from when the rebuild began.
		    Last_Enumeration_time = System.currentTimeMillis();
		    AllModules.clear();
		    All_Modules_By_Address.clear();
		    Type28List.clear();
		    Type7EList.clear();
		    TypeF9List.clear();
		    TypeFAList.clear();
		    TypeFBList.clear();
		    TypeFDList.clear();
		    TypeFEList.clear();

			// Its return value is not used here.
			getPresentDevices();
            final String[] deviceOrderRegistryStrings = JANOS.getRegistryList(DEVICE_ORDER_REGISTRY_STRING);

			for (final String deviceOrderRegistryString : deviceOrderRegistryStrings)
			{
			    final Matcher match = DEVICE_ORDER_PATTERN.matcher(deviceOrderRegistryString);
                final boolean found = match.find();
                if (found)
                {
                    final String type = match.group(1);
                    final int index = Integer.valueOf(match.group(2));
                    final String deviceRegistryString = String.format("%s/%s", DEVICE_ORDER_REGISTRY_STRING, deviceOrderRegistryString);
                    // Keys with no stored address are skipped before any module is created.
                    final String addressString = JANOS.getRegistryString(deviceRegistryString, null);
                    if (null == addressString)
                    {
                        continue;
                    }

                    final long address = HexUtils.parseHexAsLong(addressString);
                    // An address the factory does not turn into a module is skipped and appears in
                    // no list.
                    final ExternalModule externalModule = ExternalDeviceFactory.createFromAddress(address);
                    if (null == externalModule)
                    {
                        continue;
                    }

                    All_Modules_By_Address.put(externalModule.AddressString, externalModule);
                    AllModules.add(externalModule);

                    ArrayList<ExternalModule> deviceList = null;
                    // Type text is compared ignoring case, and 10 and 28 share Type28List. A
                    // module of an unknown type still goes into AllModules and the address map but
                    // into no type list.
                    if ("10".equalsIgnoreCase(type) || "28".equalsIgnoreCase(type))
                    {
                        deviceList = Type28List;
                    }
                    else if ("7e".equalsIgnoreCase(type))
                    {
                        deviceList = Type7EList;
                    }
                    else if ("f9".equalsIgnoreCase(type))
                    {
                        deviceList = TypeF9List;
                    }
                    else if ("fa".equalsIgnoreCase(type))
                    {
                        deviceList = TypeFAList;
                    }
                    else if ("fb".equalsIgnoreCase(type))
                    {
                        deviceList = TypeFBList;
                    }
                    else if ("fd".equalsIgnoreCase(type))
                    {
                        deviceList = TypeFDList;
                    }
                    else if ("fe".equalsIgnoreCase(type))
                    {
                        deviceList = TypeFEList;
                    }

                    if (null != deviceList)
                    {
                        // Example: index 3 on an empty list adds three nulls and then set(2) puts
                        // the module in the third slot; a later index 1 fills slot 0 without
                        // resizing. A repeated index overwrites the slot, while both modules stay
                        // in AllModules.
                        deviceList.ensureCapacity(index);
                        // grow the list so the 1-based index can be set
                        while (deviceList.size() < index)
                        {
                            deviceList.add(null);
                        }
                        deviceList.set(index - 1, externalModule);
                    }
                }
			}
		}
	}

	/**
	   * This method gets the devices currently present on the system
	   * from the registry.
	   *
	   * @return              the registry value, or an empty string
	   */
	public static String getPresentDevices()
	{
		return JANOS.getRegistryString(PRESENT_DEVICES_REGISTRY_STRING, "");
	}

	public static long getDeviceAddressForDeviceString(String deviceTypeIndex)
	{
		String addressString = JANOS.getRegistryString(String.format("%s/%s", DEVICE_ORDER_REGISTRY_STRING, deviceTypeIndex), "0000000000000000");

        int len = addressString.length();
        // The last eight hex digits are parsed separately as the low 32 bits, which lets an
        // address with the top bit set parse; for example, 0123456789ABCDEF gives 0x01234567
        // shifted left 32 plus 0x89ABCDEF. The value needs more than eight digits so the high half
        // is not empty.
        long address = Long.parseLong(addressString.substring(0, len - 8), 16);
        address <<= 32;
        address += Long.parseLong(addressString.substring(len - 8), 16);
        return address;
	}

	/**
	 * Reads the order keys live from the registry rather than from the cached lists and compares
	 * each stored address to the argument ignoring case. It returns the digit after the underscore
	 * of the first match, or 0 when no key holds that address.
	 */
	public static int getIndexForAddress(String addressString)
	{
		//Gets the list
	    final String[] externalDeviceOrderKeys = JANOS.getRegistryList(DEVICE_ORDER_REGISTRY_STRING);
		for (final String externalDeviceKey : externalDeviceOrderKeys)
		{
		    final String deviceOrderRegistryKey = String.format("%s/%s", DEVICE_ORDER_REGISTRY_STRING, externalDeviceKey);
		    final String addressStringFromRegistry = JANOS.getRegistryString(deviceOrderRegistryKey, "");
			if (addressStringFromRegistry.equalsIgnoreCase(addressString))
			{
			    // Matching runs on the full path, such as Externals/DeviceOrder/type7e_1, which
			    // find() handles by searching inside it.
			    final Matcher match = DEVICE_ORDER_PATTERN.matcher(deviceOrderRegistryKey);
	            final boolean found = match.find();
	            if (found)
	            {
	                final int index = Integer.valueOf(match.group(2));
	                return index;
	            }
			}
		}
		return 0;
	}

    @Override
    public void registryMessageReceived(String registryKey)
    {
        System.out.println("   registryMessageReceived an update for " + registryKey);
        if (PRESENT_DEVICES_REGISTRY_STRING.equalsIgnoreCase(registryKey))
        {
            ThreadElapsed.setStartTime();
            System.out.println(ThreadElapsed.getElapsed() + "present devices changed");
            doRegistryDeviceEnumeration();
            System.out.println(ThreadElapsed.getElapsed() + "doRegistryDeviceEnumeration() complete");
        }
    }
}
