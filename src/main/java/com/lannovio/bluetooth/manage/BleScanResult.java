/*
 * Collects BLE scan hits and filters them by name prefix. addDevice stores each named device once
 * per address and refreshes its RSSI when it is seen again. findScanDevice decides whether a name
 * starts with one of the prefixes enabled by bits of scanDeviceFlag. getJYJLDeviceList then copies
 * the matching devices into the caller's list, strongest signal first.
 */
package com.lannovio.bluetooth.manage;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import etc.obu.data.Device;

import java.util.ArrayList;
import java.util.List;

public class BleScanResult {
	List<Device> deviceList;	
	String[] scanDeviceName = null;
	/**
	 * Bit i enables scanDeviceName[i] in findScanDevice; the constructor's 0xFF tries every
	 * prefix, while 0x00 accepts any non-null name that passes the empty check.
	 */
	int scanDeviceFlag = 0x00;
	public BleScanResult() {		
		deviceList = new ArrayList<Device>();
		//可扩展蓝牙设备名字
		scanDeviceName = new String[11];
		scanDeviceName[0] = "LANNOVIO";
		scanDeviceName[1] = "JY";
		scanDeviceName[2] = "GV_Q1";
		scanDeviceName[3] = "GANX-100/01";
		scanDeviceName[4] = "GV__BT_WX";
		scanDeviceName[5] = "SD_BT_WX";
		scanDeviceName[6] = "GV_BT_BOX";
		scanDeviceName[7] = "GV_BT_WX";
		scanDeviceName[8] = "JY000001";
		scanDeviceName[9] = "GV_HCB_Q1";
		scanDeviceName[10] = "JL";
		
		scanDeviceFlag = 0xFF;
		
	}
	
	/**
	 * Overwrites the first prefix and sets the flag to 0x01, so prefixes 1 to 7 are skipped from
	 * then on; the constructor's defaults are not restored.
	 */
	public void setScanDevice(String deviceName){		
		scanDeviceName[0] = deviceName;
		scanDeviceFlag = 0x01;
	}
	
	private boolean findScanDevice(String deviceName)
	{
		if( deviceName==null )
		{
			return false;
		}
		if( deviceName == "" )
		{			
			return false;
		}
		
		if( scanDeviceFlag == 0x00 )
		{
			return true;
		}
				
		int value = 0x00;
		for(int i=0;i<scanDeviceName.length;i++)
		{
			value = (0x01<<i)&0xFF;
			
			if( (scanDeviceFlag&value ) != value )
			continue;
			// Matching is by prefix: a name shorter than the prefix cannot match, and GV_BT_WX01
			// matches GV_BT_WX because its first eight characters are equal.
			if(deviceName.length()<scanDeviceName[i].length())
			{
				continue;
			}
			if( scanDeviceName[i].equals( deviceName.substring(0, scanDeviceName[i].length())))
			{
				return true;
			}
		}
		return false;
	}
	
	public void clear()
	{
		deviceList.clear();
	}
	
	private int getCount()
	{
		return deviceList.size();
	}

	private Device getItem(int position)
	{
		if( position >= deviceList.size() )
		{
			return null;
		}
		return deviceList.get(position);
	}
	
	public List<Device> getAllDeviceList()
	{
		return deviceList;
	}
	
	public boolean isJYJLDevice(BluetoothDevice device)
	{
		if( device == null )
			return false;	
		if( findScanDevice(device.getName()) )
		{
			return true;
		} else {
			return false;	
		}
	}
	
	public boolean getJYJLDeviceList(List<Device> vec)
	{
		Log.i("BleScanResult", "getJYJLDeviceList");
		
		if( vec == null )
			return false;
		
		int count = getCount();
		if( count == 0 )
		{
			Log.i("BleScanResult", "getCount()=0 return false;");
			return false;
		}
		
		// A single entry needs no sorting, so it is checked and copied directly.
		if( count == 1 )
		{			
			Device rawDevice = getItem(0);
			if( !findScanDevice(rawDevice.getDeviceName()) )
			{			
				return false;
			}
			
			Device device = new Device();
			device.setDeviceName(rawDevice.getDeviceName());
			device.setAddress(rawDevice.getAddress());
			device.setRssi(rawDevice.getRssi());
			vec.add(device);
						
			MyUtil.writeLog("getJYJLDeviceList0: num = " + vec.size());			
			return true;
		}
		
		int num = 0;
		
		//用于存放信号强度，按信号从强到弱排序后放入vec中返回
		int j = 0;
		// Holds one RSSI byte per list entry, in list order; non-matching entries get 0x80 (-128),
		// the smallest byte value, which marks them as excluded.
		byte[] byTemp = new byte[count];
		int i = 0, k = 0;
		byte max = 0;
		
		for (Device ble1 : deviceList)
		{
			if( ble1.getDeviceName() == null )
			{
				byTemp[j] = (byte) 0x80;
				j++;
				continue;
			}
			if( !findScanDevice(ble1.getDeviceName()) )
			{
				byTemp[j] = (byte) 0x80;
				j++;
				continue;
			}
			byTemp[j] = (byte) ble1.getRssi();
			j++;
			num++;
		}
		
		if( num ==0 ) return  false;
						
		// Repeated max selection: each pass takes the largest remaining byte, overwrites it with
		// 0x80 so it cannot be picked again, and stops once only 0x80 is left. For RSSIs -70 and
		// -50 plus one excluded entry, the passes pick index 1, then index 0, then stop.
		for (i = 0; i < count; i++) {
			max = byTemp[i];
			k = i;
			for (j = 0; j < count; j++) {
				if( byTemp[j] > max )
				{
					max = byTemp[j];
					k = j;
				}
			}
			byTemp[k] = (byte) 0x80;
			if (max == ((byte) 0x80)) {
				break;
			} else {
				Device rawDevice = getItem(k);
				
				// A fresh Device is added rather than the stored one, so the caller's list never
				// holds deviceList's own objects.
				Device device = new Device();
				device.setDeviceName(rawDevice.getDeviceName());
				device.setAddress(rawDevice.getAddress());
				device.setRssi(rawDevice.getRssi());
				
				vec.add(device);
			}
		}
		
		MyUtil.writeLog("getJYJLDeviceList1: num = " + vec.size());
		
		return true;
	}
	
	public void addDevice(BluetoothDevice device,  int rssi) {			
		boolean deviceFound = false;
		for (Device ble : deviceList)
		{
			if( ble.getAddress().equals(device.getAddress()) )
			{
				ble.setRssi(rssi);
				deviceFound = true;
				break;
			}
		}		
		
		if (!deviceFound) {
			Device newDevice = new Device();
			// Unnamed devices are not stored, since findScanDevice would reject a null name
			// anyway.
			if( device.getName() == null )
				return;
			newDevice.setDeviceName(device.getName());
			newDevice.setAddress(device.getAddress());
			newDevice.setRssi(rssi);
			deviceList.add(newDevice);
		}
	}
	
}
