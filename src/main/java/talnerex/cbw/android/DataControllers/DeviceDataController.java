package talnerex.cbw.android.DataControllers;

import java.util.ArrayList;

import talnerex.cbw.android.Objects.Device;

/**
 * The app's devices, in the order the device list shows them.
 */
public class DeviceDataController {
    private ArrayList<Device> deviceList;

    public DeviceDataController() {
        deviceList = new ArrayList<Device>();
    }

    /**
     * Returns the live list, so changes made through it affect this controller.
     */
    public ArrayList<Device> getList() {
        return deviceList;
    }

    public int countOfList() {
        return deviceList.size();
    }

    public Device objectInListAtIndex(int i) {
        return deviceList.get(i);
    }

    public void addDevice(Device device) {
        deviceList.add(device);
    }

    public void remove(int i) {
        deviceList.remove(i);
    }

    public void addAtIndex(int i, Device device) {
        deviceList.add(i, device);
    }

    /**
     * Returns 1 when a device with this MAC ("AA-BB-CC-DD-EE-FF") is already listed, else 0.
     */
    public int findMac(String mac) {
        for (Device device : deviceList) {
            if (device.mac != null && device.mac.equalsIgnoreCase(mac)) {
                return 1;
            }
        }
        return 0;
    }
}
