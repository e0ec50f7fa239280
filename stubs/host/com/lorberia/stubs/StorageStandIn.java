/*
 * Stand-in for Android's file-system statistics (StatFs) under Robolectric (not project code): every path
 * on the phone reports the size and free space of this machine's temporary folder, as the phone's storage
 * would report its own. Robolectric's StatFs reports no space at all for paths nobody registered.
 */
package com.lorberia.stubs;

import java.io.File;

import org.robolectric.shadows.ShadowStatFs;

final class StorageStandIn {

	private StorageStandIn() {
	}

	static void begin() {
		File disk = new File(System.getProperty("java.io.tmpdir"));
		ShadowStatFs.registerStats("/", blocks(disk.getTotalSpace()), blocks(disk.getFreeSpace()), blocks(disk.getUsableSpace()));
	}

	private static int blocks(long bytes) {
		return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
	}
}
