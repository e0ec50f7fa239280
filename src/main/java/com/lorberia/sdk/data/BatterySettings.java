package com.lorberia.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Encapsulation of the battery state to describe charging and voltage state
 */
public class BatterySettings implements Parcelable
{
	/**
	 * Parcelable support
	 */
	public static final Parcelable.Creator<BatterySettings> CREATOR = new Parcelable.Creator<BatterySettings>()
	{
        public BatterySettings createFromParcel(Parcel in) 
        {
            return new BatterySettings(in);
        }
    
        public BatterySettings[] newArray(int size) 
        {
            return new BatterySettings[size];
        }
    };
    
	/**
	 * Constructor
	 */
	public BatterySettings()
	{
		// Defaults to unknown, so hasBatteryState() is false until a state is set.
		_state = BatteryState.BS_Unknown;
		_voltage = 0;
	}
	
    /**
     * Constructor
     * @param in
     */
    public BatterySettings(Parcel in) 
    {
        readFromParcel(in);
    }
	
	/**
	 * Describe contents
	 */
	@Override
	public int describeContents() 
	{
		return 0;
	}

	/**
	 * Parcel support
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
        // Field order must match readFromParcel(): state name, then voltage. The enum constant
        // name is written, so renaming a constant breaks reading parcels that use the old name.
        dest.writeString(_state.name());
        dest.writeInt(_voltage);
	}
	
    /**
     * Parcel support
     * @param in
     */
    private void readFromParcel(Parcel in) 
    {
    	// valueOf() throws IllegalArgumentException for a name with no matching constant, and
    	// NullPointerException for null.
    	_state = BatteryState.valueOf(in.readString());
        _voltage = in.readInt();
    }
	
	/**
	 * Retrieves the state (charging or discharging) and charge level
	 * @return	Battery state
	 */
	public BatteryState getBatteryState()
	{
		return _state;
	}
	
	/**
	 * Retrieves the battery voltage reading
	 * @return	Battery voltage as an integer
	 */
	public int getVoltage() 
	{
		return _voltage;
	}
	
	/**
	 * Stores the battery voltage
	 * @param newVoltage	New voltage level to set
	 */
	public void setVoltage(int newVoltage)
	{
		_voltage = newVoltage;
	}
	
	/**
	 * Accessor 
	 * @param newState		
	 */
	public void setBatteryState(BatteryState newState)
	{
		// Passing null leaves _state null. stateAsString() and writeToParcel() then throw
		// NullPointerException, because a switch on a null enum throws.
		_state = newState;
	}
	
	/**
	 * Sets the battery state and charge level based on the input string
	 * @param	newState	State string from device
	 */
	public void setBatteryState(String newState)
	{
		if (newState == null)
		{
			_state = BatteryState.BS_Unknown;
		}
		else
		{
			// Matching is exact and case-sensitive. Any other string, such as "Charging", becomes
			// BS_Unknown.
			if (newState.equals("charging"))
			{
				_state = BatteryState.BS_Charging;
			}
			else if (newState.equals("charged"))
			{
				_state = BatteryState.BS_Charged;
			}
			else if (newState.equals("high"))
			{
				_state = BatteryState.BS_High;
			}
			else if (newState.equals("med"))
			{
				_state = BatteryState.BS_Medium;
			}
			else if (newState.equals("low"))
			{
				_state = BatteryState.BS_Low;
			}
			else if (newState.equals("critical"))
			{
				_state = BatteryState.BS_Critical;
			}
			else 
			{
				_state = BatteryState.BS_Unknown;
			}
		}
	}

	/**
	 * Determines whether a state has been assigned
	 * @return	TRUE if battery state is known
	 */
	public boolean hasBatteryState()
	{
		return (_state != BatteryState.BS_Unknown);
	}
	
	/**
	 * State accessor as string 
	 * @return	String representation of state (High, Low, etc)
	 */
	public String stateAsString()
	{
		String retVal = "";
		
		switch (_state)
		{
		case BS_Unknown:
			retVal = "Unknown";
			break;
			
		case BS_Charging:
			retVal = "Charging";
			break;
			
		case BS_Charged:
			retVal = "Charged";
			break;

		case BS_High:
			retVal = "High";
			break;
			
		case BS_Medium:
			retVal = "Medium";
			break;
			
		case BS_Low:
			retVal = "Low";
			break;
			
		case BS_Critical:
			retVal = "Critical";
			break;
		}
		
		return retVal;
	}

	/** Current state (charging/discharging) */
	private BatteryState _state;
	
	/** Current voltage */
	private int _voltage;
}
