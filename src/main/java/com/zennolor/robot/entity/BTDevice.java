/*
 * A saved robot's address, name, database id and connection state. Equality and hashing use the
 * address alone, so two entries with the same address but different ids, names or states count as
 * one; for example, a HashSet keeps only the first of them.
 */
package com.zennolor.robot.entity;

import it.gerdavax.easybluetooth.RemoteDevice;

/**
 * A saved robot. Two entries are equal when their addresses are. State 1001 is connected,
 * 1002 not connected.
 */
public class BTDevice {

	private long id;
	private String address;
	private String name;
	private int state = 1002;

	public BTDevice(String address) {
		this.address = address;
	}

	public BTDevice(RemoteDevice remoteDevice) {
		this.address = remoteDevice.getAddress();
		this.name = remoteDevice.getFriendlyName();
	}

	public BTDevice(long id, String address, String name) {
		this.id = id;
		this.address = address;
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof BTDevice)) {
			return false;
		}
		BTDevice other = (BTDevice) o;
		// Two null addresses count as equal, which matches hashCode returning 0 for both.
		return address == null ? other.address == null : address.equals(other.address);
	}

	@Override
	public int hashCode() {
		return address == null ? 0 : address.hashCode();
	}
}
