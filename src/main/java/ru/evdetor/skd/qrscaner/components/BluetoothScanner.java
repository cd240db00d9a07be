/*
 * Static helpers that switch the default Bluetooth adapter on or off. They also look among bonded
 * devices for a peripheral keyboard, which the app treats as a barcode scanner. Every method does
 * nothing, or returns false, on a device without an adapter.
 */
package ru.evdetor.skd.qrscaner.components;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.Toast;

import java.util.Set;

import ru.evdetor.skd.qrscaner.App;

public class BluetoothScanner {
  /**
   * Включить BT
   */
  public static void on() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // enable() is requested only when the adapter is off, so repeated calls do nothing.
    if (adapter != null && !adapter.isEnabled()) {
      adapter.enable();
    }
  }

  /**
   * Отключить BT
   */
  public static void off() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter != null && adapter.isEnabled()) {
      adapter.disable();
    }
  }

  /**
   * Проверка - bluetooth сканер
   *
   * @return - true сканер определен.
   */
  public static boolean checkScanner(Context ctx) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter != null && adapter.isEnabled()) {
      Set<BluetoothDevice> devices = adapter.getBondedDevices();
      for (BluetoothDevice device : devices) {
        // Both the major class and the full device class must be keyboard peripherals; other
        // peripherals such as a mouse are skipped.
        if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PERIPHERAL &&
                device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.PERIPHERAL_KEYBOARD) {
          // A bonded device switches on keyboard input. A device still bonding does the same and
          // adds a toast asking the user to wait.
          if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            App.KEYBOARD_INPUT = true;
          } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
            App.KEYBOARD_INPUT = true;
            Toast.makeText(ctx, "Подождите подключения устройства " + device.getName(), Toast.LENGTH_LONG).show();
          }

          // The first matching device ends the search with true, whatever its bond state; later
          // devices are not checked.
          Toast.makeText(ctx, "Подключенное устройство:\n" + device.getName(), Toast.LENGTH_LONG).show();
          return true;
        }
      }
    }

    // Reached when the adapter is missing or off, or when no bonded device is a keyboard
    // peripheral.
    return false;
  }
}
