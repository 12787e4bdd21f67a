/*
 * Defines the byte layouts of commands sent to the thermometer, a holder for channel information,
 * and enums for mode, meat type, doneness and timer type. Each request class keeps its fields as
 * single bytes, and its toByte returns them in declaration order, so field order is the wire
 * order. The classes are inner (non-static), so creating one needs an enclosing BbqtData instance.
 * Their fields are package-private, so only code in this package can fill them.
 */
package com.dravelor.bbq.ble.api;

public class BbqtData {
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Constant
	//////////////////////////////////////////////////////////////////////////////////////////////////
	final public static int DEFAULT_DONENESS                    = 0;
	final public static int DEFAULT_MEAT_TYPE                   = 1;
	final public static int DEFAULT_TARGET_TEMPERATURE = 100;
	
	final public static int NA_PERCENTAGE 						= 0xffff;
	
	/**
	 * These 0xff defaults are ints; stored into the byte fields below, they need a cast and become
	 * (byte) -1.
	 */
	final public static int DEFAULT_RELOAD_TIME_HOUR            = 0xff;
	final public static int DEFAULT_RELOAD_TIME_MINUTE          = 0xff;
	final public static int DEFAULT_RELOAD_TIME_SECOND          = 0xff;
	
	final public static int DEFAULT_CURRENT_TIMER_HOUR          = 0xff;
	final public static int DEFAULT_CURRENT_TIMER_MINUTE        = 0xff;
	final public static int DEFAULT_CURRENT_TIMER_SECOND        = 0xff;
	final public static int DEFAULT_CURRENT_TIMER_TYPE          = 0;
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Custom Object
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public class DATA_REQUEST_CHANNEL_DATA{
		byte commandType;
		byte channel;
		
		public byte[] toByte(){
			return new byte [] {commandType,channel};
		}
	}
	
	public class DATA_GET_CUSTOM_DONENESS{
		byte commandType;
		byte meatType;
		
		public byte[] toByte(){
			return new byte [] {commandType,meatType};
		}
	}
	
	public class DATA_CLEAR_CUSTOM_DONENESS{
		byte commandType;
		byte dummy;
		
		public byte[] toByte(){
			return new byte [] {commandType,dummy};
		}
	}
	
	/**
	 * Each temperature takes two bytes, high first, so a value held as 0x01 and 0x2C (300) goes
	 * out as 0x01 then 0x2C, giving a 12-byte message.
	 */
	public class DATA_SET_CUSTOM_DONENESS{
		byte commandType;
		byte meatType;
		byte rareTemperatureHighByte;
		byte rareTemperatureLowByte;
		byte mediumRareTemperatureHighByte;
		byte mediumRareTemperatureLowByte;
		byte mediumTemperatureHighByte;
		byte mediumTemperatureLowByte;
		byte mediumWellTemperatureHighByte;
		byte mediumWellTemperatureLowByte;
		byte wellDoneTemperatureHighByte;
		byte wellDoneTemperatureLowByte;
		
		public byte[] toByte(){
			return new byte [] {	commandType,
									meatType, 
									rareTemperatureHighByte, 
									rareTemperatureLowByte, 
									mediumRareTemperatureHighByte, 
									mediumRareTemperatureLowByte, 
									mediumTemperatureHighByte, 
									mediumTemperatureLowByte, 
									mediumWellTemperatureHighByte, 
									mediumWellTemperatureLowByte, 
									wellDoneTemperatureHighByte, 
									wellDoneTemperatureLowByte};
		}
	}
	
	public class DATA_START_OPERATION{
		byte commandType;
		byte channel;
		byte operationMode;
		byte meatType;
		
		public byte[] toByte(){
			return new byte [] {commandType,channel,operationMode,meatType};
		}
	}
	
	public class DATA_STOP_CHANNEL{
		byte commandType;
		byte channel;
		
		public byte[] toByte(){
			return new byte [] {commandType,channel};
		}
	}
	
	/**
	 * toByte yields 13 bytes: the target temperature goes high byte then low, and each time group
	 * follows as hour, minute, second.
	 */
	public class DATA_SETUP_BBQ_CHANNEL{
		byte commandType;
		byte channel;
		byte meatType;
		byte doneness;
		byte targetTemperatureHigh;
		byte targetTemperatureLow;
		byte reloadTimeHour; 
		byte reloadTimeMinute; 
		byte reloadTimeSecond; 
		byte currentTimerHour; 
		byte currentTimerMinute; 
		byte currentTimerSecond; 
		byte currentTimerType; 
		
		public byte[] toByte(){
			return new byte [] {commandType,
								channel,
								meatType,
								doneness,
								targetTemperatureHigh,
								targetTemperatureLow,
								reloadTimeHour,
								reloadTimeMinute,
								reloadTimeSecond,
								currentTimerHour,
								currentTimerMinute,
								currentTimerSecond,
								currentTimerType};
		}
		
	}
	
	/**
	 * Unlike the request classes it has no toByte, and its temperatures and percentage are ints
	 * rather than byte pairs.
	 */
	public class RES_CHANNEL_INFORMATION{
		byte operationMode;
		byte meatType;
		byte doneness;
		int targetTemperature;
		int probeTemperature;
		int percentage;
		
		byte reloadTimeHour; 
		byte reloadTimeMinute; 
		byte reloadTimeSecond; 
		byte currentTimerHour; 
		byte currentTimerMinute; 
		byte currentTimerSecond; 
		byte currentTimerType; 
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Enum Object
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public enum BBQTOperationMode{
		BBQTOperationModeMeat,
		BBQTOperationModeTarget,
		BBQTOperationModeTimer
	}
	
	/**
	 * Ordinals run one ahead of DonenessInitialSetting's meat indices, e.g. INDEX_BEEF is 0 while
	 * BBQTMeatTypeBeef is 1.
	 */
	public enum BBQTMeatType{
		BBQTMeatTypeAll,        // index 0.
		BBQTMeatTypeBeef,
		BBQTMeatTypeVeal,
		BBQTMeatTypeLamb,
		BBQTMeatTypePork,
		BBQTMeatTypeChicken,
		BBQTMeatTypeTurkey,
		BBQTMeatTypeFish,
		BBQTMeatTypeHamburger
	}
	
	/**
	 * Ordered from rare to well done starting at 1, the reverse of DonenessInitialSetting's
	 * INDEX_WELL_DONE 0 to INDEX_RARE 4.
	 */
	public enum BBQTDoneness{
		BBQTDonenessNA,
		BBQTDonenessRare, 
		BBQTDonenessMediumRare, 
		BBQTDonenessMedium, 
		BBQTDonenessMediumWell, 
		BBQTDonenessWellDone
	}
	
	public enum BBQTTimerType{
		BBQTTimerTypeCountDown, 
		BBQTTimerTypeCountUp, 
	}
	
}
