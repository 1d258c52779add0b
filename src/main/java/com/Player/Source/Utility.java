/*
 * Plain date and time holders whose fields are written onto the wire by seek and search requests.
 */
package com.Player.Source;

public class Utility {
	public static class Owsp_DATE {
		public int m_year;
		public int m_month;
		public int m_day;
	}

	public static class Owsp_TIME {
		public int m_hour;
		public int m_minute;
		public int m_second;
	}
}
