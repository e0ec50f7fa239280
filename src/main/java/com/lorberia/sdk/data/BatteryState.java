package com.lorberia.sdk.data;

/**
 * Battery charge states. BatterySettings parcels the constant names, so they must not change.
 */
public enum BatteryState {
	BS_Unknown,
	BS_Charging,
	BS_Charged,
	BS_High,
	BS_Medium,
	BS_Low,
	BS_Critical
}
