package qhs.utils;

import java.util.TimeZone;

/**
 * Reads and writes fixed-width 29-byte dates such as Thu, 01 Jan 1970 00:00:00 GMT, one byte per
 * character. A parser keeps state between calls in errorLocation.
 */
public final class DateParser {

	/**
	 * A broken-down GMT time with one-second resolution. It caches a reference year so that
	 * setMilliseconds and parse step one year at a time from the last year used, not from 1970.
	 */
	public static final class Date {

		/**
		 * The numbers of milliseconds of a second.
		 */
		public static final long MILLISECONDS_OF_A_SECOND = 1000L;

		/**
		 * The numbers of milliseconds of a minute.
		 */
		public static final long MILLISECONDS_OF_A_MINUTE = MILLISECONDS_OF_A_SECOND * 60L;

		/**
		 * The numbers of milliseconds of an hour.
		 */
		public static final long MILLISECONDS_OF_A_HOUR = MILLISECONDS_OF_A_MINUTE * 60L;

		/**
		 * The numbers of milliseconds of a day.
		 */
		public static final long MILLISECONDS_OF_A_DAY = MILLISECONDS_OF_A_HOUR * 24L;

		/**
		 * The numbers of milliseconds of a normal year.
		 */
		public static final long MILLISECONDS_OF_A_NORMAL_YEAR = MILLISECONDS_OF_A_DAY * 365L;

		/**
		 * The numbers of milliseconds of a leap year.
		 */
		public static final long MILLISECONDS_OF_A_LEAP_YEAR = MILLISECONDS_OF_A_DAY * 366L;

		/**
		 * January.
		 */
		public static final int JANUARY = 0;

		/**
		 * February.
		 */
		public static final int FEBRUARY = 1;

		/**
		 * March.
		 */
		public static final int MARCH = 2;

		/**
		 * April.
		 */
		public static final int APRIL = 3;

		/**
		 * May.
		 */
		public static final int MAY = 4;

		/**
		 * June.
		 */
		public static final int JUNE = 5;

		/**
		 * July.
		 */
		public static final int JULY = 6;

		/**
		 * August.
		 */
		public static final int AUGUST = 7;

		/**
		 * September.
		 */
		public static final int SEPTEMBER = 8;

		/**
		 * October.
		 */
		public static final int OCTOBER = 9;

		/**
		 * November.
		 */
		public static final int NOVEMBER = 10;

		/**
		 * December.
		 */
		public static final int DECEMBER = 11;

		/**
		 * Sunday.
		 */
		public static final int SUNDAY = 1;

		/**
		 * Monday.
		 */
		public static final int MONDAY = 2;

		/**
		 * Tuesday.
		 */
		public static final int TUESDAY = 3;

		/**
		 * Wednesday.
		 */
		public static final int WEDNESDAY = 4;

		/**
		 * Thursday.
		 */
		public static final int THURSDAY = 5;

		/**
		 * Friday.
		 */
		public static final int FRIDAY = 6;

		/**
		 * Saturday.
		 */
		public static final int SATURDAY = 7;

		/**
		 * Length of the date string in bytes. For example, the date string may be like this: <code>Thu, 01 Jan 1970 00:00:00 GMT</code>. The length
		 * of such date string is 29 bytes.
		 */
		public static final int DATE_STRING_LENGTH = 29;

		/**
		 * The index year of this date. The time starts at 0000 hr, Jan. 1, 1970 GMT. So this value is 1970.
		 */
		private static final int startYear = 1970;

		/**
		 * The initial referenced year, computed from the current time when the class is loaded. New dates start with it.
		 */
		private static final int initialReferenceYear;

		/**
		 * The initial referenced day count, used to compute the day of week.
		 */
		private static final int initialDayCount;

		/**
		 * The initial milliseconds at the end of the referenced year.
		 */
		private static final long initialReferenceYearMilliseconds;

		/**
		 * Gregorian rule: 1900 is not a leap year, 2000 is.
		 */
		protected static boolean isLeapYear(final int year) {
			return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
		}

		/**
		 * Steps the reference year until the whole-second time lies in (end - yearLength, end].
		 * The arrays carry the year, the day count and the end in milliseconds, both in and out. A
		 * year below 1970 first sets them to the end of 1970. The work grows with the number of
		 * years between the old reference and the time.
		 */
		protected static void calcReferences(final int[] tempYear, final int[] tempDayCount, final long[] tempMillisecondsOfYears, final long now) {
			// Drops the sub-second part, e.g. 1,999 becomes 1,000.
			final long thisTime = now / MILLISECONDS_OF_A_SECOND * MILLISECONDS_OF_A_SECOND; // Milliseconds.
			int referenceYear = tempYear[0];
			int referenceDayCount = tempDayCount[0];
			long referenceYearMilliseconds2 = tempMillisecondsOfYears[0];

			if (referenceYear < startYear) {
				// The start year.
				referenceYear = startYear;

				// Compute day count.
				int leapCount;
				// Counts the leap years from 1 through 1969: 1969 / 4 = 492, minus 19 century
				// years, plus 4 years divisible by 400, giving 477. The day count below is then
				// 365 * 1493 + 366 * 477 = 719,527, the days through the end of 1970.
				leapCount = (startYear - 1) / 4;
				leapCount -= 19;
				leapCount += 4;

				// Compute the day count of the start year.
				referenceDayCount = 365 * (startYear - leapCount) + 366 * leapCount;

				// Compute the milliseconds.
				referenceYearMilliseconds2 = MILLISECONDS_OF_A_NORMAL_YEAR;
			}

			// Forward steps stop once the time is at most the end. Backward steps also leave a
			// year whose start equals the time. Both paths end with the window (end - yearLength,
			// end].
			if (thisTime > referenceYearMilliseconds2) {
				// This time is after the date of the referenced year.
				for (; thisTime > referenceYearMilliseconds2; ) {
					referenceYear++; // Next year.
					// Going forward, the year entered decides the length added. Going backward,
					// the length of the year being left is subtracted before the year is
					// decremented.
					if (isLeapYear(referenceYear)) {
						// Compute the milliseconds.
						referenceYearMilliseconds2 += MILLISECONDS_OF_A_LEAP_YEAR;
						// Compute the day count.
						referenceDayCount += 366;
					} else {
						// Compute the milliseconds.
						referenceYearMilliseconds2 += MILLISECONDS_OF_A_NORMAL_YEAR;
						// Compute the day count.
						referenceDayCount += 365;
					}
				}
			} else if (thisTime < referenceYearMilliseconds2) {
				// This time is before the date of the referenced year.
				for (; ;) {
					// Whether the referenced year is a leap year.
					if (isLeapYear(referenceYear)) {
						// Compute the milliseconds.
						if (thisTime <= referenceYearMilliseconds2 - MILLISECONDS_OF_A_LEAP_YEAR) {
							referenceYearMilliseconds2 -= MILLISECONDS_OF_A_LEAP_YEAR;
						} else {
							break;
						}

						// Compute the day count.
						referenceDayCount -= 366;
					} else {
						// Compute the milliseconds.
						if (thisTime <= referenceYearMilliseconds2 - MILLISECONDS_OF_A_NORMAL_YEAR) {
							referenceYearMilliseconds2 -= MILLISECONDS_OF_A_NORMAL_YEAR;
						} else {
							break;
						}

						// Compute the day count.
						referenceDayCount -= 365;
					}

					// Previous year.
					referenceYear--;
				}
			}

			tempYear[0] = referenceYear;
			tempDayCount[0] = referenceDayCount;
			tempMillisecondsOfYears[0] = referenceYearMilliseconds2;
		}

		// For automatic default initialization.
		static {
			// Starting from year 0 forces the 1970 setup inside calcReferences. The reference then
			// becomes the year holding the class-load time, so dates near it need few steps.
			final int[] tempYear = new int[] {0};
			final int[] tempDayCount = new int[] {0};
			final long[] tempMillisecondsOfYears = new long[] {0};
			calcReferences(tempYear, tempDayCount, tempMillisecondsOfYears, System.currentTimeMillis());
			initialReferenceYear = tempYear[0];
			initialDayCount = tempDayCount[0];
			initialReferenceYearMilliseconds = tempMillisecondsOfYears[0];
		}

		/**
		 * The time zone offset in milliseconds (GMT, the zone of the date string). It has effectiveness to milliseconds getting and setting.
		 */
		private static final long timeOffset = TimeZone.getTimeZone("GMT").getRawOffset();
		private int referenceYear;
		private boolean isReferenceYearLeapYear;
		/**
		 * Start and end of the reference year, in milliseconds since the epoch. A time t belongs
		 * to it when referenceYearMilliseconds1 < t <= referenceYearMilliseconds2. So 00:00:00 on
		 * 1 January is held as the end of the previous year.
		 */
		private long referenceYearMilliseconds1;
		private long referenceYearMilliseconds2;
		/**
		 * Days in years 1 through referenceYear of the Gregorian calendar, counted to the end of
		 * the reference year. The day of week is derived from it modulo 7.
		 */
		private int referenceDayCount;
		private int year;
		private int month;
		private int dayOfMonth;
		private int dayOfWeek;
		private int hourOfDay;
		private int minute;
		private int second;

		// Used to copy values.
		private int[] tempYear = new int[1];
		private int[] tempDayCount = new int[1];
		private long[] tempMillisecondsOfYears = new long[1];

		/**
		 * Recomputes the window for a time using this instance's scratch arrays. It then derives
		 * the leap flag, and the start of the year from the new end.
		 */
		private void updateReferences(final long now) {
			// Get values.
			tempYear[0] = referenceYear;
			tempDayCount[0] = referenceDayCount;
			tempMillisecondsOfYears[0] = referenceYearMilliseconds2;

			// Compute result.
			calcReferences(tempYear, tempDayCount, tempMillisecondsOfYears, now);

			// Set values.
			referenceYear = tempYear[0];
			isReferenceYearLeapYear = isLeapYear(referenceYear);
			referenceDayCount = tempDayCount[0];
			referenceYearMilliseconds2 = tempMillisecondsOfYears[0];
			referenceYearMilliseconds1 = referenceYearMilliseconds2 - (isReferenceYearLeapYear ? MILLISECONDS_OF_A_LEAP_YEAR : MILLISECONDS_OF_A_NORMAL_YEAR);
		}

		/**
		 * Each new date starts from the reference computed at class load. It holds no date until
		 * setMilliseconds or parse succeeds.
		 */
		public Date() {
			this.referenceYear = initialReferenceYear;
			this.isReferenceYearLeapYear = isLeapYear(this.referenceYear);
			this.referenceDayCount = initialDayCount;
			this.referenceYearMilliseconds2 = initialReferenceYearMilliseconds;
			this.referenceYearMilliseconds1 = this.referenceYearMilliseconds2 - (this.isReferenceYearLeapYear ? MILLISECONDS_OF_A_LEAP_YEAR : MILLISECONDS_OF_A_NORMAL_YEAR);
			reset();
		}

		/**
		 * Update the date values from the milliseconds.
		 *
		 * @param milliseconds The milliseconds after 00:00:00, Jan. 1, 1970.
		 */
		public void setMilliseconds(final long milliseconds) {
			// The accepted range is 0 through 110376000000000. Anything outside throws
			// IllegalArgumentException before any field changes.
			if (milliseconds < 0L) {
				throw new IllegalArgumentException("milliseconds < 0");
			}

			if (milliseconds > 110376000000000L) {
				throw new IllegalArgumentException("milliseconds > 110376000000000");
			}

			// The GMT raw offset is zero, so only the truncation to whole seconds changes the
			// value.
			final long thisTime = milliseconds / MILLISECONDS_OF_A_SECOND * MILLISECONDS_OF_A_SECOND // Milliseconds.
			    + timeOffset; // Time zone offset.

			// Whether the time lies outside the referenced year.
			if (this.referenceYearMilliseconds1 >= thisTime || thisTime > this.referenceYearMilliseconds2) {
				// Recompute the referenced entities: year, milliseconds, and days.
				updateReferences(thisTime);
			}

			if (thisTime == this.referenceYearMilliseconds2) {
				// It's the beginning of the next year of the referenced year, which is a special case.
				this.year = this.referenceYear + 1;
				this.month = JANUARY;
				this.dayOfMonth = 1;
				// The day after the reference day count is that 1 January. For example, 719,527 +
				// 1 = 719,528 gives 719,528 % 7 + 1 = 6, FRIDAY, for 1 January 1971.
				this.dayOfWeek = ((this.referenceDayCount + 1) % 7) + 1;
				this.hourOfDay = 0;
				this.minute = 0;
				this.second = 0;
				return;
			}

			this.year = this.referenceYear;
			// This is positive, because after the window check the time lies strictly after the
			// start of the year.
			long restMilliseconds = thisTime - this.referenceYearMilliseconds1;

			// Days in all years before the reference year. Full months are added below, then the
			// day of month.
			int dayCount = this.referenceDayCount - (this.isReferenceYearLeapYear ? 366 : 365);

			{
				long millisecondsOfMonth = 0L;
				int dayCountOfMonth = 0;

				// Subtracts whole months until one no longer fits; what is left is the offset into
				// that month. For example, 31 days and 2 hours into a normal year gives FEBRUARY
				// with 2 hours left: day 1 at 02:00.
				for (int month = JANUARY; ; month++) {
					if (month == FEBRUARY) {
						millisecondsOfMonth = MILLISECONDS_OF_A_DAY * (this.isReferenceYearLeapYear ? 29L : 28L);
						dayCountOfMonth = (this.isReferenceYearLeapYear ? 29 : 28);
					} else if (month == JANUARY || month == MARCH || month == MAY || month == JULY || month == AUGUST || month == OCTOBER || month == DECEMBER) {
						millisecondsOfMonth = MILLISECONDS_OF_A_DAY * 31L;
						dayCountOfMonth = 31;
					} else {
						millisecondsOfMonth = MILLISECONDS_OF_A_DAY * 30L;
						dayCountOfMonth = 30;
					}

					restMilliseconds -= millisecondsOfMonth;
					if (restMilliseconds >= 0L) {
						dayCount += dayCountOfMonth;
					} else {
						// Add back milliseconds in order to compute easily.
						restMilliseconds += millisecondsOfMonth;
						this.month = month;
						break;
					}
				}
			}

			// This is the zero-based day in the month; it becomes the 1-based day of month below.
			this.dayOfMonth = (int)(restMilliseconds / MILLISECONDS_OF_A_DAY);
			if (restMilliseconds > 0L) {
				restMilliseconds -= MILLISECONDS_OF_A_DAY * this.dayOfMonth;
			}
			this.dayOfMonth += 1;
			// The day number since year 1, modulo 7, plus 1 maps to SUNDAY = 1 through SATURDAY =
			// 7. For example, 1 January 1970 gives 719,163 % 7 + 1 = 5, THURSDAY.
			this.dayOfWeek = ((dayCount + this.dayOfMonth) % 7) + 1;

			this.hourOfDay = (int)(restMilliseconds / MILLISECONDS_OF_A_HOUR);
			if (restMilliseconds > 0L) {
				restMilliseconds -= MILLISECONDS_OF_A_HOUR * this.hourOfDay;
			}

			this.minute = (int)(restMilliseconds / MILLISECONDS_OF_A_MINUTE);
			if (restMilliseconds > 0L) {
				restMilliseconds -= MILLISECONDS_OF_A_MINUTE * this.minute;
			}

			this.second = (int)(restMilliseconds / MILLISECONDS_OF_A_SECOND);
		}

		/**
		 * Return the milliseconds after 00:00:00 Jan. 1, 1970.
		 *
		 * @return -1 if the date value is invalid.
		 */
		public long getMilliseconds() {
			// A reset or unfilled date gives -1 instead of a time.
			if (this.year < 0) {
				return -1L;
			}

			// The year exceeds the reference year only for 00:00:00 on 1 January, since
			// setMilliseconds and parse keep that instant as the end of the previous year. The end
			// of the reference year is then the exact answer, and the month loop does not run.
			long milliseconds = (this.year > this.referenceYear ? this.referenceYearMilliseconds2 : this.referenceYearMilliseconds1);
			// Add the months before the current one.
			final byte monthCount = (byte)this.month;
			// Adds the lengths of the earlier months, e.g. March in a normal year adds 31 + 28 =
			// 59 days.
			for (byte month = JANUARY; month < monthCount; month++) {
				if (month == JANUARY || month == MARCH || month == MAY || month == JULY || month == AUGUST || month == OCTOBER || month == DECEMBER) {
					milliseconds += MILLISECONDS_OF_A_DAY * 31L;
				} else if (month == FEBRUARY) {
					milliseconds += MILLISECONDS_OF_A_DAY * (this.isReferenceYearLeapYear ? 29L : 28L);
				} else {
					milliseconds += MILLISECONDS_OF_A_DAY * 30L;
				}
			}

			milliseconds += MILLISECONDS_OF_A_DAY * (this.dayOfMonth - 1);
			milliseconds += MILLISECONDS_OF_A_HOUR * this.hourOfDay;
			milliseconds += MILLISECONDS_OF_A_MINUTE * this.minute;
			milliseconds += MILLISECONDS_OF_A_SECOND * this.second;

			// Undoes the offset added in setMilliseconds. A value set there comes back truncated
			// to whole seconds.
			milliseconds -= timeOffset;

			return milliseconds;
		}

		public int getYear() {
			return this.year;
		}

		public int getMonth() {
			return this.month;
		}

		public int getDayOfMonth() {
			return this.dayOfMonth;
		}

		public int getDayOfWeek() {
			return this.dayOfWeek;
		}

		public int getHourOfDay() {
			return this.hourOfDay;
		}

		public int getMinute() {
			return this.minute;
		}

		public int getSecond() {
			return this.second;
		}

		/**
		 * Sets every field to -1. getMilliseconds, getDate and toString treat a negative year as
		 * no date.
		 */
		public void reset() {
			this.year = this.month = this.dayOfMonth = this.dayOfWeek = this.hourOfDay = this.minute = this.second = -1;
		}

		/**
		 * Gets the date string into the destination buffer starting at 0, which is same as {@link Date#getDate(byte[], int)}.
		 */
		public int getDate(final byte[] dest) {
			if (dest == null) {
				throw new IllegalArgumentException("buffer == null");
			}
			return getDate(dest, 0);
		}

		/**
		 * Gets the date string into the destination buffer starting at a given index within the array.
		 *
		 * @param dest: The destination buffer.
		 * @param destOffset: The given index within the array.
		 *
		 * @return The index after the last written byte.
		 */
		public int getDate(final byte[] dest, int destOffset) {
			// Needs DATE_STRING_LENGTH bytes from destOffset and a set date. All checks run before
			// the first write, so a failure leaves dest untouched. A set date writes 29 bytes and
			// returns destOffset + 29.
			if (dest == null) {
				throw new NullPointerException("buffer == null");
			}

			if (destOffset < 0) {
				throw new IllegalArgumentException("startIndex < 0");
			}

			// The subtraction cannot overflow, because destOffset is non-negative here.
			if (Date.DATE_STRING_LENGTH > dest.length - destOffset) {
				throw new IllegalArgumentException("Buffer too small.");
			}

			if (this.year < 0) {
				throw new IllegalArgumentException("No valid date.");
			}

			// Write the day of week.
			if (this.dayOfWeek == MONDAY) {
				dest[destOffset++] = (byte)'M';
				dest[destOffset++] = (byte)'o';
				dest[destOffset++] = (byte)'n';
			} else if (this.dayOfWeek == TUESDAY) {
				dest[destOffset++] = (byte)'T';
				dest[destOffset++] = (byte)'u';
				dest[destOffset++] = (byte)'e';
			} else if (this.dayOfWeek == WEDNESDAY) {
				dest[destOffset++] = (byte)'W';
				dest[destOffset++] = (byte)'e';
				dest[destOffset++] = (byte)'d';
			} else if (this.dayOfWeek == THURSDAY) {
				dest[destOffset++] = (byte)'T';
				dest[destOffset++] = (byte)'h';
				dest[destOffset++] = (byte)'u';
			} else if (this.dayOfWeek == FRIDAY) {
				dest[destOffset++] = (byte)'F';
				dest[destOffset++] = (byte)'r';
				dest[destOffset++] = (byte)'i';
			} else if (this.dayOfWeek == SATURDAY) {
				dest[destOffset++] = (byte)'S';
				dest[destOffset++] = (byte)'a';
				dest[destOffset++] = (byte)'t';
			} else if (this.dayOfWeek == SUNDAY) {
				dest[destOffset++] = (byte)'S';
				dest[destOffset++] = (byte)'u';
				dest[destOffset++] = (byte)'n';
			}
			dest[destOffset++] = (byte)',';
			dest[destOffset++] = (byte)' ';

			// Write the day of month.
			if (this.dayOfMonth < 10) {
				// Less than 10, 2 bytes.
				dest[destOffset++] = (byte)'0';
				dest[destOffset++] = (byte)(this.dayOfMonth + '0');
			} else {
				byte t = (byte)(this.dayOfMonth / 10 + '0');
				dest[destOffset++] = t;

				// Gives the ones digit, e.g. 27 - 2 * 10 = 7.
				t = (byte)(this.dayOfMonth - (this.dayOfMonth / 10) * 10 + '0');
				dest[destOffset++] = t;
			}
			dest[destOffset++] = (byte)' ';

			// Write the month.
			if (this.month == JANUARY) {
				dest[destOffset++] = (byte)'J';
				dest[destOffset++] = (byte)'a';
				dest[destOffset++] = (byte)'n';
			} else if (this.month == FEBRUARY) {
				dest[destOffset++] = (byte)'F';
				dest[destOffset++] = (byte)'e';
				dest[destOffset++] = (byte)'b';
			} else if (this.month == MARCH) {
				dest[destOffset++] = (byte)'M';
				dest[destOffset++] = (byte)'a';
				dest[destOffset++] = (byte)'r';
			} else if (this.month == APRIL) {
				dest[destOffset++] = (byte)'A';
				dest[destOffset++] = (byte)'p';
				dest[destOffset++] = (byte)'r';
			} else if (this.month == MAY) {
				dest[destOffset++] = (byte)'M';
				dest[destOffset++] = (byte)'a';
				dest[destOffset++] = (byte)'y';
			} else if (this.month == JUNE) {
				dest[destOffset++] = (byte)'J';
				dest[destOffset++] = (byte)'u';
				dest[destOffset++] = (byte)'n';
			} else if (this.month == JULY) {
				dest[destOffset++] = (byte)'J';
				dest[destOffset++] = (byte)'u';
				dest[destOffset++] = (byte)'l';
			} else if (this.month == AUGUST) {
				dest[destOffset++] = (byte)'A';
				dest[destOffset++] = (byte)'u';
				dest[destOffset++] = (byte)'g';
			} else if (this.month == SEPTEMBER) {
				dest[destOffset++] = (byte)'S';
				dest[destOffset++] = (byte)'e';
				dest[destOffset++] = (byte)'p';
			} else if (this.month == OCTOBER) {
				dest[destOffset++] = (byte)'O';
				dest[destOffset++] = (byte)'c';
				dest[destOffset++] = (byte)'t';
			} else if (this.month == NOVEMBER) {
				dest[destOffset++] = (byte)'N';
				dest[destOffset++] = (byte)'o';
				dest[destOffset++] = (byte)'v';
			} else if (this.month == DECEMBER) {
				dest[destOffset++] = (byte)'D';
				dest[destOffset++] = (byte)'e';
				dest[destOffset++] = (byte)'c';
			}
			dest[destOffset++] = (byte)' ';

			// Write the year.
			int year = this.year;
			// Writes four digits, most significant first, e.g. 1970 gives 1, 9, 7, 0.
			int year1 = year / 1000;
			dest[destOffset++] = (byte)(year1 + '0');
			year -= year1 * 1000;
			int year2 = year / 100;
			dest[destOffset++] = (byte)(year2 + '0');
			year -= year2 * 100;
			int year3 = year / 10;
			dest[destOffset++] = (byte)(year3 + '0');
			year -= year3 * 10;
			byte year4 = (byte)(year + '0');
			dest[destOffset++] = year4;
			dest[destOffset++] = (byte)' ';

			// Write the hour.
			if (this.hourOfDay < 10) {
				// Less than 10, need 1 zero hold place.
				dest[destOffset++] = (byte)'0';
				dest[destOffset++] = (byte)(this.hourOfDay + '0');
			} else {
				byte t = (byte)(this.hourOfDay / 10 + '0');
				dest[destOffset++] = t;

				t = (byte)(this.hourOfDay - (this.hourOfDay / 10) * 10 + '0');
				dest[destOffset++] = t;
			}
			dest[destOffset++] = (byte)':';

			// Minute.
			if (this.minute < 10) {
				dest[destOffset++] = (byte)'0';
				dest[destOffset++] = (byte)(this.minute + '0');
			} else {
				byte t = (byte)(this.minute / 10 + '0');
				dest[destOffset++] = t;

				t = (byte)(this.minute - (this.minute / 10) * 10 + '0');
				dest[destOffset++] = t;
			}
			dest[destOffset++] = (byte)':';

			// Second.
			if (this.second < 10) {
				dest[destOffset++] = (byte)'0';
				dest[destOffset++] = (byte)(this.second + '0');
			} else {
				byte t = (byte)(this.second / 10 + '0');
				dest[destOffset++] = t;

				t = (byte)(this.second - (this.second / 10) * 10 + '0');
				dest[destOffset++] = t;
			}
			dest[destOffset++] = (byte)' ';

			// GMT, time zone.
			dest[destOffset++] = (byte)'G';
			dest[destOffset++] = (byte)'M';
			dest[destOffset++] = (byte)'T';

			return destOffset;
		}

		public byte[] getDate() {
			// An unset date gives an empty array here, and an empty string from toString, instead
			// of the exception from getDate(byte[], int).
			if (this.year < 0) {
				return new byte[0];
			}

			final byte[] dateString = new byte[Date.DATE_STRING_LENGTH];
			getDate(dateString);
			return dateString;
		}

		@Override
		public Object clone() {
			// Currently the date is not cloneable.
			return null;
		}

		@Override
		public String toString() {
			if (this.year < 0) {
				return new String();
			}

			final byte[] dateString = new byte[Date.DATE_STRING_LENGTH];
			getDate(dateString);
			return new String(dateString);
		}
	}

	/**
	 * Result codes of parse: OK is zero and every failure is negative.
	 */
	public static abstract class ParsingResults {

		public static final int OK = 0;

		public static final int ARGUMENT_ERROR = -1;

		public static final int INVALID_YEAR = -2;

		public static final int INVALID_MONTH = -3;

		public static final int INVALID_DAY_OF_MONTH = -4;

		public static final int INVALID_DAY_OF_WEEK = -5;

		public static final int INVALID_HOUR = -6;

		public static final int INVALID_MINUTE = -7;

		public static final int INVALID_SECOND = -8;

		public static final int FORMAT_ERROR = -9;

		public static final int YEAR_TOO_LARGE = -10;
	}

	/**
	 * Identifies the check that failed in the last parse call, and is 0 after a success. Each call
	 * overwrites it, so one DateParser serves one parse at a time.
	 */
	private int errorLocation;

	public int getErrorLocation() {
		return this.errorLocation;
	}

	/**
	 * Returns null for a code that is not in ParsingResults.
	 */
	public String getParsingResultString(final int result) {
		if (result == ParsingResults.ARGUMENT_ERROR) {
			return "argument error";
		} else if (result == ParsingResults.FORMAT_ERROR) {
			return "format error";
		} else if (result == ParsingResults.INVALID_DAY_OF_MONTH) {
			return "invalid day of month";
		} else if (result == ParsingResults.INVALID_DAY_OF_WEEK) {
			return "invalid day of week";
		} else if (result == ParsingResults.INVALID_HOUR) {
			return "invalid hour";
		} else if (result == ParsingResults.INVALID_MINUTE) {
			return "invalid minute";
		} else if (result == ParsingResults.INVALID_MONTH) {
			return "invalid month";
		} else if (result == ParsingResults.INVALID_SECOND) {
			return "invalid second";
		} else if (result == ParsingResults.INVALID_YEAR) {
			return "invalid year";
		} else if (result == ParsingResults.OK) {
			return "ok";
		} else if (result == ParsingResults.YEAR_TOO_LARGE) {
			return "year too large";
		} else {
			return null;
		}
	}

	/**
	 * Parse a date string to date object (<code>Date</code>).
	 *
	 * @param dest The date object (<code>Date</code>) to receive the date data after parsing.
	 * @param src The date string.
	 * @param srcOffset The offset in the date string buffer where parsing starts.
	 *
	 * @return {@link DateParser.ParsingResults#OK} if succeed, or other <code>ParsingResults</code>.
	 * On failure, {@link #getErrorLocation()} returns an integer that indicates the location.
	 * 
	 * @see DateParser.ParsingResults
	 */
	public int parse(final Date dest, final byte[] src, int srcOffset) {
		this.errorLocation = 0;

		// Illegal argument.
		if (dest == null) {
			this.errorLocation = 1;
			return ParsingResults.ARGUMENT_ERROR;
		}

		if (src == null) {
			this.errorLocation = 2;
			return ParsingResults.ARGUMENT_ERROR;
		}

		if (srcOffset < 0) {
			this.errorLocation = 3;
			return ParsingResults.ARGUMENT_ERROR;
		}

		// With at least 29 bytes after srcOffset, every fixed-position read below stays inside
		// src.
		if (src.length - srcOffset < Date.DATE_STRING_LENGTH) {
			this.errorLocation = 4;
			return ParsingResults.ARGUMENT_ERROR;
		}

		// Data.
		int year1 = 0;
		int year2 = 0;
		int year3 = 0;
		int year4 = 0;
		int second1 = 0;
		int second0 = 0;
		int minute1 = 0;
		int minute0 = 0;
		int hour1 = 0;
		int hour0 = -1;
		int day1 = -1;
		int day0 = -1;
		int month = -1;
		int year = -1;
		int second = -1;
		int minute = -1;
		int hour = -1;
		int day = -1;
		int week = -1;
		// From here on, the first mismatch returns at once. dest has then been reset and holds no
		// date, but its reference year is unchanged.
		byte currentByte;

		// Fill the date object with invalid data.
		dest.reset();

		// Read the first 3 bytes.
		byte s1 = src[srcOffset++];
		byte s2 = src[srcOffset++];
		byte s3 = src[srcOffset++];

		if (s1 == 'M') {
			// Mon
			if (s2 == 'o' && s3 == 'n') {
				week = Date.MONDAY;
			}
		} else if (s1 == 'T') {

			if (s2 == 'u' && s3 == 'e') {
				// Tue
				week = Date.TUESDAY;
			} else if (s2 == 'h' && s3 == 'u') {
				// Thu
				week = Date.THURSDAY;
			}
		} else if (s1 == 'W') {
			// Wed
			if (s2 == 'e' && s3 == 'd') {
				week = Date.WEDNESDAY;
			}
		} else if (s1 == 'F') {
			// Fri
			if (s2 == 'r' && s3 == 'i') {
				week = Date.FRIDAY;
			}
		} else if (s1 == 'S') {
			if (s2 == 'a' && s3 == 't') {
				// Sat
				week = Date.SATURDAY;
			} else if (s2 == 'u' && s3 == 'n') {
				// Sun
				week = Date.SUNDAY;
			}
		}

		if (week < 0) {
			// Day of week.
			this.errorLocation = 5;
			return ParsingResults.INVALID_DAY_OF_WEEK;
		}
		// Comma.
		currentByte = src[srcOffset++];
		if (currentByte != ',') {
			this.errorLocation = 6;
			return ParsingResults.FORMAT_ERROR;
		}

		// Space.
		currentByte = src[srcOffset++];
		if (currentByte != ' ') {
			this.errorLocation = 7;
			return ParsingResults.FORMAT_ERROR;
		}

		s1 = src[srcOffset++];
		s2 = src[srcOffset++];

		if (s1 == '0') {
			day1 = 0;
		} else if (s1 == '1') {
			day1 = 10;
		} else if (s1 == '2') {
			day1 = 20;
		} else if (s1 == '3') {
			day1 = 30;
		} else {
			// Invalid day of month.
			this.errorLocation = 8;
			return ParsingResults.INVALID_DAY_OF_MONTH;
		}

		// Accepts two digits from 00 to 39. 00 and values above 31 fail here; the month's own
		// length is checked later.
		if ('0' <= s2 && s2 <= '9') {
			day0 = s2 - '0';
			day = (byte)(day1 + day0); // Day
			if (day <= 0) {
				this.errorLocation = 10;
				return ParsingResults.INVALID_DAY_OF_MONTH;
			}
			if (day > 31) {
				this.errorLocation = 11;
				return ParsingResults.INVALID_DAY_OF_MONTH;
			}
		} else {
			// Invalid day of month.
			this.errorLocation = 9;
			return ParsingResults.INVALID_DAY_OF_MONTH;
		}

		// Space before the month.
		currentByte = src[srcOffset++];
		if (currentByte != ' ') {
			this.errorLocation = 12;
			return ParsingResults.FORMAT_ERROR;
		}

		month = -1;
		s1 = src[srcOffset++];
		s2 = src[srcOffset++];
		s3 = src[srcOffset++];
		if (s1 == 'J') {
			if (s2 == 'a' && s3 == 'n') {
				month = Date.JANUARY;
			} else if (s2 == 'u') {
				if (s3 == 'n') {
					month = Date.JUNE;
				} else if (s3 == 'l') {
					month = Date.JULY;
				}
			}
		} else if (s1 == 'F') {
			if (s2 == 'e' && s3 == 'b') {
				month = Date.FEBRUARY;
			}
		} else if (s1 == 'M') {
			if (s2 == 'a') {
				if (s3 == 'r') {
					month = Date.MARCH;
				} else if (s3 == 'y') {
					month = Date.MAY;
				}
			}
		} else if (s1 == 'A') {
			if (s2 == 'p' && s3 == 'r') {
				month = Date.APRIL;
			} else if (s2 == 'u' && s3 == 'g') {
				month = Date.AUGUST;
			}
		} else if (s1 == 'S') {
			if (s2 == 'e' && s3 == 'p') {
				month = Date.SEPTEMBER;
			}
		} else if (s1 == 'O') {
			if (s2 == 'c' && s3 == 't') {
				month = Date.OCTOBER;
			}
		} else if (s1 == 'N') {
			if (s2 == 'o' && s3 == 'v') {
				month = Date.NOVEMBER;
			}
		} else if (s1 == 'D') {
			if (s2 == 'e' && s3 == 'c') {
				month = Date.DECEMBER;
			}
		}

		if (month < 0) {
			// Invalid month.
			this.errorLocation = 13;
			return ParsingResults.INVALID_MONTH;
		}
		// Read the space before the year.
		currentByte = src[srcOffset++];
		if (currentByte != ' ') {
			this.errorLocation = 14;
			return ParsingResults.FORMAT_ERROR;
		}
		// Year
		s1 = src[srcOffset++];
		s2 = src[srcOffset++];
		s3 = src[srcOffset++];

		if (s1 == '1') {
			year1 = 1000;
		} else if (s1 == '2') {
			year1 = 2000;
		} else {
			// Invalid year.
			this.errorLocation = 15;
			return ParsingResults.INVALID_YEAR;
		}

		if ('0' <= s2 && s2 <= '9') {
			year2 = s2 - '0';
			year = year1 + year2 * 100; // Year
		} else {
			// Invalid year.
			this.errorLocation = 16;
			return ParsingResults.INVALID_YEAR;
		}

		if ('0' <= s3 && s3 <= '9') {
			year3 = s3 - '0';
			year = year + year3 * 10; // Year
		} else {
			// Invalid year.
			this.errorLocation = 17;
			return ParsingResults.INVALID_YEAR;
		}

		currentByte = src[srcOffset++];
		if ('0' <= currentByte && currentByte <= '9') {
			year4 = currentByte - '0';
			year = year + year4; // Year
			// Accepts years 1970 through 2405. The first digit alone allows 1000 through 2999.
			if (year < Date.startYear) {
				this.errorLocation = 19;
				return ParsingResults.INVALID_YEAR;
			}
			if (year > 2405) {
				this.errorLocation = 192;
				return ParsingResults.YEAR_TOO_LARGE;
			}
		} else {
			// Invalid year.
			this.errorLocation = 18;
			return ParsingResults.INVALID_YEAR;
		}

		// This is checked only now because February's length needs the year. For example, 29 Feb
		// 2100 fails because 2100 is not a leap year, while 29 Feb 2000 passes.
		if (day > (month == Date.FEBRUARY ? (Date.isLeapYear(year) ? 29 : 28)
				: (month == Date.APRIL || month == Date.JUNE || month == Date.SEPTEMBER || month == Date.NOVEMBER) ? 30 : 31)) {
			// Day beyond the month's length.
			this.errorLocation = 193;
			return ParsingResults.INVALID_DAY_OF_MONTH;
		}

		// Read space.
		currentByte = src[srcOffset++];
		if (currentByte != ' ') {
			this.errorLocation = 20;
			return ParsingResults.FORMAT_ERROR;
		}

		hour = -1;
		s1 = src[srcOffset++];
		s2 = src[srcOffset++];
		if (s1 == '0') {
			hour1 = 0;
		} else if (s1 == '1') {
			hour1 = 10;
		} else if (s1 == '2') {
			hour1 = 20;
		} else {
			// Invalid hour.
			this.errorLocation = 21;
			return ParsingResults.INVALID_HOUR;
		}

		// A first digit of 0 to 2 allows 00 to 29; 24 to 29 fail here.
		if ('0' <= s2 && s2 <= '9') {
			hour0 = s2 - '0';
			hour = (byte)(hour1 + hour0); // Hour
			if (hour > 23) {
				this.errorLocation = 23;
				return ParsingResults.INVALID_HOUR;
			}
		} else {
			// Invalid hour.
			this.errorLocation = 22;
			return ParsingResults.INVALID_HOUR;
		}

		// Read colon.
		currentByte = src[srcOffset++];
		if (currentByte != ':') {
			this.errorLocation = 24;
			return ParsingResults.FORMAT_ERROR;
		}

		minute = -1;
		s1 = src[srcOffset++];
		s2 = src[srcOffset++];
		// A first digit of 0 to 5 bounds minutes at 59, so no further check follows. Seconds use
		// the same rule, which rejects 60.
		if ('0' <= s1 && s1 <= '5') {
			minute1 = (byte)((s1 - '0') * 10);
			if ('0' <= s2 && s2 <= '9') {
				minute0 = (byte)(s2 - '0');
				minute = (byte)(minute1 + minute0); // Minute
			} else {
				// Invalid minute.
				this.errorLocation = 26;
				return ParsingResults.INVALID_MINUTE;
			}
		} else {
			// Invalid minute.
			this.errorLocation = 25;
			return ParsingResults.INVALID_MINUTE;
		}

		// Read colon.
		currentByte = src[srcOffset++];
		if (currentByte != ':') {
			this.errorLocation = 27;
			return ParsingResults.FORMAT_ERROR;
		}

		second = -1;
		s1 = src[srcOffset++];
		s2 = src[srcOffset++];
		if ('0' <= s1 && s1 <= '5') {
			second1 = (byte)((s1 - '0') * 10);
			if ('0' <= s2 && s2 <= '9') {
				second0 = (byte)(s2 - '0');
				second = (byte)(second1 + second0); // Second
			} else {
				// Invalid second.
				this.errorLocation = 29;
				return ParsingResults.INVALID_SECOND;
			}
		} else {
			// Invalid second.
			this.errorLocation = 28;
			return ParsingResults.INVALID_SECOND;
		}

		// Space.
		currentByte = src[srcOffset++];
		if (currentByte != ' ') {
			this.errorLocation = 30;
			return ParsingResults.FORMAT_ERROR;
		}
		// G
		currentByte = src[srcOffset++];
		if (currentByte != 'G') {
			this.errorLocation = 31;
			return ParsingResults.FORMAT_ERROR;
		}

		// M
		currentByte = src[srcOffset++];
		if (currentByte != 'M') {
			this.errorLocation = 32;
			return ParsingResults.FORMAT_ERROR;
		}

		// T
		currentByte = src[srcOffset];
		// The 29th byte is read without advancing. Bytes after it are not examined.
		if (currentByte != 'T') {
			this.errorLocation = 33;
			return ParsingResults.FORMAT_ERROR;
		}

		// Compute the date values of entities: year, month, etc.
		boolean isThisYearStart = false;

		// Determine whether it's the beginning of a year.
		if (month == Date.JANUARY && day == 1 && hour == 0 && minute == 0 && second == 0) {
			// It's possible start of a year.
			isThisYearStart = true;
		}

		// Moves dest's reference year to the parsed year, so getMilliseconds can add months to its
		// start. Each forward step adds the length of the year entered. 00:00:00 on 1 January
		// stops one year short and stays the end of the previous year, matching setMilliseconds.
		if (year > dest.referenceYear) {
			while (year > dest.referenceYear) {
				if (isThisYearStart && year == dest.referenceYear + 1) {
					// The start of a year is kept as the end of the previous referenced year.
					break;
				}

				dest.referenceYear++;
				dest.isReferenceYearLeapYear = Date.isLeapYear(dest.referenceYear);

				if (dest.isReferenceYearLeapYear) {
					// Update the milliseconds.
					dest.referenceYearMilliseconds2 += Date.MILLISECONDS_OF_A_LEAP_YEAR;

					// Update the day count.
					dest.referenceDayCount += 366;
				} else {
					// Update the milliseconds.
					dest.referenceYearMilliseconds2 += Date.MILLISECONDS_OF_A_NORMAL_YEAR;

					// Update the day count.
					dest.referenceDayCount += 365;
				}
			}
		} else {
			// Each backward step subtracts the length of the year being left, then recomputes the
			// leap flag. A 1 January midnight in the reference year itself uses the start of that
			// year.
			for (; year < dest.referenceYear;) {
				if (dest.isReferenceYearLeapYear) {
					// Decrease the milliseconds.
					dest.referenceYearMilliseconds2 -= Date.MILLISECONDS_OF_A_LEAP_YEAR;

					// Decrease.
					dest.referenceDayCount -= 366;
				} else {
					// Decrease.
					dest.referenceYearMilliseconds2 -= Date.MILLISECONDS_OF_A_NORMAL_YEAR;

					// Decrease.
					dest.referenceDayCount -= 365;
				}

				dest.referenceYear--;
				dest.isReferenceYearLeapYear = Date.isLeapYear(dest.referenceYear);
			}
		}

		// Derives the start of the year from the new end. The fields below are written only after
		// every check has passed.
		dest.referenceYearMilliseconds1 = dest.referenceYearMilliseconds2 - (dest.isReferenceYearLeapYear ? Date.MILLISECONDS_OF_A_LEAP_YEAR : Date.MILLISECONDS_OF_A_NORMAL_YEAR);
		dest.year = year;
		dest.month = month; // Month
		dest.dayOfMonth = day; // Day
		dest.dayOfWeek = week; // Week.
		dest.hourOfDay = hour; // Hour
		dest.minute = minute; // Minute
		dest.second = second; // Second

		return ParsingResults.OK;
	}

	/**
	 * Parse a date string to date object (<code>Date</code>).
	 *
	 * @param dest The date object (<code>Date</code>) to receive the date data after parsing.
	 * @param src The date string.
	 *
	 * @return {@link DateParser.ParsingResults#OK} if succeed, or other <code>ParsingResults</code>.
	 * On failure, {@link #getErrorLocation()} returns an integer that indicates the location.
	 * 
	 * @see DateParser.ParsingResults
	 */
	public int parse(final Date dest, final byte[] src) {
		return parse(dest, src, 0);
	}

	@Override
	public Object clone() {
		// Cloning is not supported.
		return null;
	}
}
