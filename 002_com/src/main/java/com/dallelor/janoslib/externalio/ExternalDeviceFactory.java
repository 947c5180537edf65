package com.dallelor.janoslib.externalio;

/**
 * Makes the module class that fits a 1-Wire address' family code, with its place in the device order.
 */
public class ExternalDeviceFactory
{
    /**
     * @return the module, or null for a family that has no module class
     */
    public static ExternalModule createFromAddress(long address)
    {
        int index = ExternalDeviceOrder.getIndexForAddress(String.format("%016X", address));
        switch ((int) (address & 0xFF))
        {
            case 0x10:
            case 0x28: return new Type28(address, index);
            case 0x7E: return new Type7E(address, index);
            case 0xF9: return new TypeF9(address, index);
            case 0xFA: return new TypeFA(address, index);
            case 0xFB: return new TypeFB(address, index);
            case 0xFD: return new TypeFD(address, index);
            case 0xFE: return new TypeFE(address, index);
            default: return null;
        }
    }
}
