package com.bellator.WaitingForNightDream.resources;

/**
 * 
 * @brief This class defines resource constants.
 * 
 */
public final class R {
	private R()
	{}

	/**
	 * 
	 * @brief This class defines strings.
	 * 
	 */
	public static final class string {
		/** This is the application name. */
		public static final int app_name = 0x7f0c001b;

		private string()
		{}
	}
}
