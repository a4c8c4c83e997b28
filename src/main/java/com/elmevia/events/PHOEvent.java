package com.elmevia.events;

import android.util.Log;

import com.elmevia.agenda.PHOAgendaApplication;
import com.elmevia.agenda.R;
import com.elmevia.timeutil.PHODuration;
import com.elmevia.timeutil.PHOGregorianCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class PHOEvent {
	
	// General data
	public String organizer;
	public long id;
	public CharSequence title;
	public CharSequence description;
	public CharSequence location;
	public int calendarId;
	public int color;

	// Start/end date
	public PHOGregorianCalendar startDate;
	public PHOGregorianCalendar endDate;
	public Long startMinute;
	public Long endMinute;
	public boolean allDay;
	private PHODuration duration = new PHODuration();

	
	// Attendees
	public boolean hasAlarm;
	public int selfAttendeeStatus;
	public boolean guestsCanModify;

	// Repeat
	public boolean isRepeating;
	private String rrule;
	public String rdate;
	
	// Recursivity attributes (Readable)
	public Integer durationInSec;
	/**
	 * Defaults to 1 when the rule has no INTERVAL.
	 */
	private Integer interval = 1;
	private String freq;
	private int freqType;
	private Integer count;
	private PHOGregorianCalendar boundDate;
	private ArrayList<Integer> repeatDays;
	private Integer firstWeekday;
	private Integer firstRepeatDay;
	private Integer repeatedDayInMonth;
	private Integer repeatedWeekInMonth;
	private Integer monthDayNb;
	
	/**
	 * Selectors passed to getTimeForRecurrenceEvent.
	 */
	final private int START_DATE_ASKED = 0;
	final private int END_DATE_ASKED = 1;
	
	
	public void setRrule(String rrule) {
		
		try {
			// Initialization
			this.rrule = rrule;
			if (this.rrule != null) {
				String[] keyValueArray =  this.rrule.split(";");
				HashMap<String, String>rules = new HashMap<String, String>();
				 for (int i = 0; i < keyValueArray.length; i++) {
					 String keyValue = keyValueArray[i];
					 String[] keyValueSplitted = keyValue.split("=");
					 // Each part must be KEY=VALUE. A part without '=' throws, and the outer catch
					 // leaves every field set before that point unchanged.
					 rules.put(keyValueSplitted[0], keyValueSplitted[1]);
				 }
				 
				 // The weekday wich begin the week
				 String weekday = rules.get("WKST");
				 if (weekday != null) {
					 firstWeekday = getDayAsInt(weekday);
				 } else {
					 // Monday is default
					 firstWeekday = getDayAsInt("MO");
				 }
				 
				 // Freq
				 freq = rules.get("FREQ");
				 if (freq != null) {
					 
					 // Daily
					 if (freq.equals("DAILY")) {
						 // freqType holds a Calendar field, used both as the unit for add() and to
						 // pick the branch in occursBetween. With no FREQ or an unknown one it
						 // stays 0, matches no branch, and a recurring event then never occurs.
						 freqType = Calendar.DAY_OF_MONTH;
					 // Monthly
					 } else if (freq.equals("MONTHLY")) {
						 freqType = Calendar.MONTH;
						 String bymonthdayStr = rules.get("BYMONTHDAY");
						 if (bymonthdayStr != null) {
							 monthDayNb = Integer.parseInt(bymonthdayStr);
						 }
						 String repeatedDaysStr = rules.get("BYDAY");
						 // With neither BYMONTHDAY nor BYDAY the series repeats on the start's day of the month.
						 if (bymonthdayStr == null && repeatedDaysStr == null) {
							 monthDayNb = startDate.get(Calendar.DAY_OF_MONTH);
						 }
						 if (repeatedDaysStr != null) {
							 // Getting repeated week number in month (invalid strings are ignored)
							 try {
								 // A BYDAY such as "2TU" gives week 2 and Tuesday; "-1SU" gives
								 // week -1. A plain "TU" makes parseInt fail on the empty prefix,
								 // and then neither field is set.
								 repeatedWeekInMonth = Integer.parseInt(repeatedDaysStr.substring(0, repeatedDaysStr.length()-2));
								 repeatedDayInMonth = getDayAsInt(repeatedDaysStr.substring(repeatedDaysStr.length()-2));
							 } catch (Exception e) {
							 }
						 }
					 // yearly
					 } else if (freq.equals("YEARLY")) {
						 freqType = Calendar.YEAR;
						 
					 // weekly
					 } else if (freq.equals("WEEKLY")) {
						 freqType = Calendar.WEEK_OF_YEAR;
						 String repeatedDays = rules.get("BYDAY");
						 if (repeatedDays != null) {
							 ArrayList<Integer> repeatDaysUnsorted = new ArrayList<Integer>();
							 String[] repeatedDaysArray = repeatedDays.split(",");
							 // 7 is above any day index (0..6), so the first valid day always
							 // replaces it. firstRepeatDay ends as the repeat day nearest after
							 // firstWeekday.
							 int firstRepeatDayInWeek = 7;
							 for (int i = 0; i < repeatedDaysArray.length; i++) {
								 int day = getDayAsInt(repeatedDaysArray[i]);
								 // Unknown day codes give -1 and are skipped.
								 if (day != -1) {
									 // Add day to repeatDays unsorted
									 repeatDaysUnsorted.add(day);
									 // Find first day of week which repeat
									 int dayValueInWeek = getDayIndex(this.firstWeekday, day);
									 if (dayValueInWeek < firstRepeatDayInWeek) {
										 firstRepeatDayInWeek = dayValueInWeek;
										 firstRepeatDay = day;
									 }
								 }
							 }
							 // Ordered from firstWeekday, so index 0 is the first repeat day of a
							 // week. The COUNT arithmetic below relies on this order.
							 repeatDays = sortInWeek(repeatDaysUnsorted, firstWeekday);
						 } else {
							 // Without BYDAY the series repeats on the start's weekday.
							 repeatDays = new ArrayList<Integer>();
							 repeatDays.add(startDate.get(Calendar.DAY_OF_WEEK));
						 }
					 } 
				 }
				 
				 // Until
				 String until = rules.get("UNTIL");
				 if (until != null) {
					// Only the YYYYMMDD prefix of UNTIL is used; any time part is ignored.
					String year = until.substring(0, 4);
					String month = until.substring(4, 6);
					String day = until.substring(6, 8);
					boundDate = new PHOGregorianCalendar();
					boundDate.set(GregorianCalendar.DAY_OF_MONTH, Integer.parseInt(day));
					boundDate.set(GregorianCalendar.MONTH, Integer.parseInt(month)-1);
					boundDate.set(GregorianCalendar.YEAR, Integer.parseInt(year));					
				 }
				 
				 // INTERVAL
				 String intervalStr = rules.get("INTERVAL");
				 if (intervalStr != null) {
					 interval = Integer.parseInt(intervalStr);
				 }
				 
				 // Count
				 String countStr = rules.get("COUNT");
				 // COUNT is read after UNTIL and INTERVAL: it overwrites any UNTIL bound and needs
				 // interval in its arithmetic. startDate and durationInSec must already be set,
				 // because both are read here.
				 if (countStr != null) {
					 boundDate = (PHOGregorianCalendar)this.startDate.clone();
					 count = Integer.parseInt(countStr);	
					 
					 // Weekly day
					 if (freqType == Calendar.WEEK_OF_YEAR) {
						 
						 // Worked example for a weekly COUNT: repeatDays [MO, WE, FR], start on a
						 // Wednesday, COUNT=5, interval 1. The first week takes WE and FR, so
						 // daysDisplayedInThisWeek=2 and counter goes 5→3. One full week (3/3)
						 // adds 7 days and counter becomes 0, so boundDate ends on the Friday one
						 // week later.
						 int counter = count;
						 int firstDayIdxInArr;
						 if (repeatDays.contains(startDate.get(GregorianCalendar.DAY_OF_WEEK))) {
							 firstDayIdxInArr = repeatDays.indexOf(startDate.get(GregorianCalendar.DAY_OF_WEEK));
						 } else {
							 firstDayIdxInArr = 0;
						 }
						 // Take all days of the week according.
						 int daysDisplayedInThisWeek = Math.min(repeatDays.size()-firstDayIdxInArr, counter);
						 boundDate.goToNextDayOfWeek(repeatDays.get(firstDayIdxInArr + daysDisplayedInThisWeek-1));
						 counter -= daysDisplayedInThisWeek;
						 if (counter >= repeatDays.size()) {
							int fullWeeksToDisplay = (int)Math.floor(counter / repeatDays.size());
							boundDate.add(Calendar.DAY_OF_MONTH, fullWeeksToDisplay * interval * 7);
							counter -= fullWeeksToDisplay * repeatDays.size();
						 } 
						 if (counter > 0) {
							 // The remaining occurrences fall in a partial week. Skip the
							 // interval-1 idle weeks first, then move to the counter-th repeat day
							 // of the week.
							 boundDate.add(Calendar.DAY_OF_MONTH, (interval-1) * 7);
							 boundDate.goToNextDayOfWeek(repeatDays.get(counter-1));
						 }
					 } else {
						 // The bound is the start of the last occurrence, e.g. MONTHLY,
						 // INTERVAL=2, COUNT=3 adds 4 months. The first occurrence is the start
						 // date itself, hence count-1.
						 boundDate.add(freqType, interval * (count-1));
						 
						 // Monthly weekday
						 if (freqType == Calendar.MONTH) {
							 if ((repeatedWeekInMonth != null) && (repeatedDayInMonth != null)) {
								 if (boundDate.get(Calendar.WEEK_OF_MONTH) <= repeatedWeekInMonth) {
									 if (getDayIndex(firstWeekday, boundDate.get(Calendar.DAY_OF_WEEK)) < getDayIndex(firstWeekday, repeatedDayInMonth)) {
										 boundDate.goToNextDayOfWeek(repeatedDayInMonth);
									 }
								 }
							 }
						 }
						 
					 }
					 // Push the bound past the whole days the last occurrence lasts, so a
					 // multi-day final occurrence still counts as inside the bound.
					 boundDate.add(Calendar.DAY_OF_MONTH, this.durationInField(Calendar.DAY_OF_MONTH, true));
				 }
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getRrule() {
		return rrule;
	}
	
	/**
	 * On a parse failure durationInSec keeps its previous value. Seconds are truncated to int.
	 */
	public void setDuration(String duration) {
		try {
			this.duration.parse(duration);
			this.durationInSec = (int)this.duration.getSeconds();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public PHOGregorianCalendar getBoundDate() {
		return boundDate;
	}
	
	public Boolean occursBetween(PHOGregorianCalendar startPeriod, PHOGregorianCalendar endPeriod) {
		
		// Not a recursive event
		if (rrule == null) {
			// Start date tests
			boolean isInGap = startDate.afterOrSameDay(startPeriod) && startDate.beforeOrSameDay(endPeriod);
			boolean overPeriod = false;
			boolean endInGap = false;
			
			// end date tests
			if (endDate != null) {
				endInGap = endDate.afterOrSameDay(startPeriod) && endDate.beforeOrSameDay(endPeriod);
				overPeriod = (startDate.before(startPeriod) && endDate.after(endPeriod));
			} else {
				overPeriod = (startDate.before(startPeriod));
			}
			
			return (isInGap || endInGap || overPeriod);
		// Is recursive event
		} else {
			// No occurrence falls in a period that ends before the series starts.
			if (!startDate.beforeOrSameDay(endPeriod)) {
				return false;
			}
			
			// Daily
			if (freqType == Calendar.DAY_OF_MONTH) {
				
				// If event occurs before the start period
				// or start after the end period
				if (boundDate != null) {
					boolean startDateInGap = startDate.afterOrSameDay(startPeriod) && startDate.beforeOrSameDay(endPeriod);
					boolean endDateInGap = boundDate.afterOrSameDay(startPeriod) && boundDate.beforeOrSameDay(endPeriod);
					boolean overPeriod = (startDate.before(startPeriod) && boundDate.after(endPeriod));
					if (!startDateInGap && !endDateInGap && !overPeriod) {
						return false;
					}
				}
				
				// Interval is defined
				if (interval != null) {
					// If the asked period covers at least the interval,
					// the day is displayed
					int gapInDays = startPeriod.intervalTo(Calendar.DAY_OF_MONTH, endPeriod);
					// With a window at least interval days long, some occurrence start must fall
					// inside it. Example: interval 3, start on the 1st, window 5th–6th: 4/3 and
					// 5/3 both give 1, so false. Window 5th–7th: 6/3 gives 2, so true (the 7th).
					if (gapInDays >= interval) {
						return true;
					// Else we have to test if the current period has a 
					// day that match with the interval
					} else {
						PHOGregorianCalendar itrDate = getMinDateForEndDate(startPeriod);
						
						// This local shadows the field boundDate. From here on it is the clamped
						// end of the window.
						PHOGregorianCalendar boundDate = getMinDateForEndDate(endPeriod);
						int fieldSinceStartDate = startDate.intervalTo(Calendar.DAY_OF_MONTH, itrDate);
						
						// Case of day is the startDate modulo interval
						if (fieldSinceStartDate % interval <= durationInField(Calendar.DAY_OF_MONTH, true)) {
							return true;
						}
						
						int daysInReducedGap = itrDate.intervalTo(Calendar.DAY_OF_MONTH, boundDate);
						int divAtBeginning = (int)Math.floor(fieldSinceStartDate / interval);
						int divAtEnd = (int)Math.floor((fieldSinceStartDate + daysInReducedGap) / interval);
						if (divAtBeginning != divAtEnd) {
							return true;
						}
					}
				}
			// weekly
			} else if (freqType == Calendar.WEEK_OF_YEAR) {
				
				// If event occurs before the start period
				// or start after the end period
				if (boundDate != null) {
					boolean startDateInGap = startDate.afterOrSameDay(startPeriod) && startDate.beforeOrSameDay(endPeriod);
					boolean endDateInGap = boundDate.afterOrSameDay(startPeriod) && boundDate.beforeOrSameDay(endPeriod);
					boolean overPeriod = (startDate.before(startPeriod) && boundDate.after(endPeriod));
					if (!startDateInGap && !endDateInGap && !overPeriod) {
						return false;
					}
				}
				
				// Interval is defined
				if (interval != null) {
					// If the asked period covers more weeks than the
					// interval, the day is displayed
					int gapInWeeks = startPeriod.intervalTo(Calendar.WEEK_OF_YEAR, endPeriod);
					if (gapInWeeks > interval) {
						return true;
					// Else we have to test if the current week have a 
					// day that match with the interval
					} else {
						PHOGregorianCalendar itrDate = getMinDateForEndDate(startPeriod);
						
						PHOGregorianCalendar boundDate = getMinDateForEndDate(endPeriod);
						
						int fieldSinceStartDate = startDate.intervalTo(Calendar.WEEK_OF_YEAR, itrDate);
						
						// If the window starts earlier in the week than the start date's weekday,
						// this week's occurrence has not begun yet, so counting moves to the next
						// week.
						if (getDayIndex(firstWeekday, itrDate.get(Calendar.DAY_OF_WEEK)) < getDayIndex(firstWeekday, startDate.get(Calendar.DAY_OF_WEEK))) {
							fieldSinceStartDate++; // la semaine n'est pas compltete, on commence au jour suivant l'interval
						}
						
						// Case of day is the startDate modulo interval
						if ((fieldSinceStartDate >= 0) && (fieldSinceStartDate % interval == 0)) {

							for (int i = 0; i <= durationInField(Calendar.DAY_OF_MONTH, true); i++) {
								int day = (itrDate.get(Calendar.DAY_OF_WEEK) - i + 6) % 7 + 1;
								if (repeatDays.contains(day)) {
									return true;
								}
							}
						}
						
						int weeksInReducedGap = itrDate.intervalTo(Calendar.WEEK_OF_YEAR, boundDate);
						int divAtBeginning = (int)Math.floor(fieldSinceStartDate / interval);
						int divAtEnd = (int)Math.floor((fieldSinceStartDate + weeksInReducedGap) / interval);
						if (divAtBeginning != divAtEnd) {
							return true;
						}
					}
				}
			// monthly
			} else if (freqType == Calendar.MONTH) {

				// If event occurs before the start period
				// or start after the end period
				if (boundDate != null) {
					boolean startDateInGap = startDate.afterOrSameDay(startPeriod) && startDate.beforeOrSameDay(endPeriod);
					boolean endDateInGap = boundDate.afterOrSameDay(startPeriod) && boundDate.beforeOrSameDay(endPeriod);
					boolean overPeriod = (startDate.before(startPeriod) && boundDate.after(endPeriod));
					if (!startDateInGap && !endDateInGap && !overPeriod) {
						return false;
					}
				}
				
				// If event period is greater than the interval
				// => event is displayed
				int gapInMonths = startPeriod.intervalTo(Calendar.MONTH, endPeriod);
				if (gapInMonths > interval) {
					return true;
				}
				
				// Intervals: interval value
				PHOGregorianCalendar itrDate = getMinDateForEndDate(startPeriod);
				
		// penser a verifier la fin par rapport au pas
				PHOGregorianCalendar boundDate = getMinDateForEndDate(endPeriod);
				// Months not on a multiple of interval from the start month cannot hold an
				// occurrence.
				int fieldSinceStartDate = startDate.intervalTo(Calendar.MONTH, itrDate, true);
				
				// If current month doesn't match with interval,
				// the event is not displayed
				if (fieldSinceStartDate % interval != 0) {
					return false;
				}
					
				if (monthDayNb != null) {
					PHOGregorianCalendar endOfFirstEvent = (PHOGregorianCalendar)startDate.clone();
					endOfFirstEvent.add(Calendar.DAY_OF_MONTH, durationInField(Calendar.DAY_OF_MONTH, true));
					
					// If the event has the same month of end
					if (endOfFirstEvent.get(Calendar.MONTH) == startDate.get(Calendar.MONTH)) {
						
						for (int i = 0; i <= durationInField(Calendar.DAY_OF_MONTH, true); i++) {
							if (itrDate.get(Calendar.DAY_OF_MONTH) <= monthDayNb + i && boundDate.get(Calendar.DAY_OF_MONTH) >= monthDayNb + i) {
								// If the current asked date == first event date and the first event month has more days that the current month
								// And current day has to be display => if modulo is present
								// OR display current day number + dif NbDays
								return true;
							}
						}
					// Cases of boundDate in month after start month
					} else {
						
						int calendarMonthsSinceStartDate = startDate.intervalTo(Calendar.MONTH, itrDate, false);
						int maxDayInMonth = -1;
						
						if (calendarMonthsSinceStartDate % interval != 0) {
							int eventOccurrenceMonthNumber = itrDate.get(GregorianCalendar.MONTH);
							eventOccurrenceMonthNumber -= (calendarMonthsSinceStartDate % interval);
							PHOGregorianCalendar tmpCal = (PHOGregorianCalendar)itrDate.clone();
							tmpCal.set(GregorianCalendar.MONTH, eventOccurrenceMonthNumber);
							maxDayInMonth = tmpCal.getActualMaximum(Calendar.DAY_OF_MONTH);
						}
						
						// We check if a lag for more days part is present
						for (int i = 0; i <= durationInField(Calendar.DAY_OF_MONTH, true); i++) {
							// A multi-day occurrence that runs past the month end wraps its day
							// number. Example: monthDayNb 30, i=2, a 31-day month: 32 % 31 = 1, so
							// the 1st of the next month.
							int newMonthDayNumber = monthDayNb + i; 
							if ((maxDayInMonth != -1) && (newMonthDayNumber > maxDayInMonth)) {
								newMonthDayNumber = newMonthDayNumber % maxDayInMonth;
							}
							if (itrDate.get(Calendar.DAY_OF_MONTH) <= newMonthDayNumber && boundDate.get(Calendar.DAY_OF_MONTH) >= newMonthDayNumber) {
								// If the current asked date == first event date and the first event month has more days that the current month
								// And current day has to be display => if modulo is present
								// OR display current day number + dif NbDays
								return true;
							}
						}
					}
				}
				
				// If month date match
				if ((repeatedWeekInMonth != null) && (repeatedDayInMonth != null)) {
					// The window must span the BYDAY week of the month. The two edge weeks compare
					// weekday positions counted from firstWeekday.
					if ((itrDate.get(Calendar.WEEK_OF_MONTH) <= repeatedWeekInMonth) && (boundDate.get(Calendar.WEEK_OF_MONTH) >= repeatedWeekInMonth)) {
						if (itrDate.get(Calendar.WEEK_OF_MONTH) == repeatedWeekInMonth) {
							
							// We check if a lag for more days part is present
							for (int i = 0; i <= durationInField(Calendar.DAY_OF_MONTH, true); i++) {
								int weekdayIdx = getDayIndex(firstWeekday, (repeatedDayInMonth + i + 7) % 7);
								int itrDateDayIdx = getDayIndex(firstWeekday, itrDate.get(Calendar.DAY_OF_WEEK));
								// If weekday index from start of week < itrDate and if gap is not infinite (-1)
								if ((weekdayIdx >= itrDateDayIdx) && (itrDate.intervalTo(Calendar.DAY_OF_MONTH, boundDate, false)) >= (weekdayIdx-itrDateDayIdx)) {
									return true;
								}
							}
						// If we are in last repeated month week, we check if
						// weekday in repeatedDayInMonth is prior the end date
						} else if (boundDate.get(Calendar.WEEK_OF_MONTH) == repeatedWeekInMonth) {

							// We check if a lag for more days part is present
							for (int i = 0; i <= durationInField(Calendar.DAY_OF_MONTH, true); i++) {
								int weekdayIdx = getDayIndex(firstWeekday, (repeatedDayInMonth + i + 7) % 7);
								int boundDateDayIdx = getDayIndex(firstWeekday, boundDate.get(Calendar.DAY_OF_WEEK));
								// If weekday index from start of week <= boundDate and if gap is not infinite (-1)
								if ((weekdayIdx <= boundDateDayIdx) && (itrDate.intervalTo(Calendar.DAY_OF_MONTH, boundDate, false)) >= (boundDateDayIdx - weekdayIdx)) {
									return true;
								}
							}
						// Week of month is included in itrDate and endDate
						} else {
							return true;
						}
					}
				}
			// Yearly
			} else if (freqType == Calendar.YEAR) {
				
				// If event occurs before the start period
				// or start after the end period
				if (boundDate != null) {
					boolean startDateInGap = startDate.afterOrSameDay(startPeriod) && startDate.beforeOrSameDay(endPeriod);
					boolean endDateInGap = boundDate.afterOrSameDay(startPeriod) && boundDate.beforeOrSameDay(endPeriod);
					boolean overPeriod = (startDate.before(startPeriod) && boundDate.after(endPeriod));
					if (!startDateInGap && !endDateInGap && !overPeriod) {
						return false;
					}
				}
				
				// If event period is greater than the interval
				// => event is displayed
				int gapInYears = startPeriod.intervalTo(Calendar.YEAR, endPeriod);
				if (gapInYears > interval) {
					return true;
				}

				// Verifying month && day
				PHOGregorianCalendar itrDate = getMinDateForEndDate(startPeriod);

				PHOGregorianCalendar boundDate = getMinDateForEndDate(endPeriod);
				int fieldSinceStartDate = startDate.intervalTo(Calendar.YEAR, itrDate, false);
				
				if (fieldSinceStartDate % interval != 0) {
					return false;
				} else {
					
					// For this event we create an event with the current year
					// to test if itsof ok
					PHOGregorianCalendar eventDateOnThisYear = (PHOGregorianCalendar)startDate.clone();
					// Move the first occurrence into the window's year and test whether it,
					// together with its whole-day duration, overlaps the window.
					eventDateOnThisYear.set(Calendar.YEAR, itrDate.get(Calendar.YEAR));
					PHOGregorianCalendar eventEndDateOnThisYear = (PHOGregorianCalendar)eventDateOnThisYear.clone();
					eventEndDateOnThisYear.add(Calendar.DAY_OF_MONTH, durationInField(Calendar.DAY_OF_MONTH, true));
					
					// If event this year is between asked dates, we display it
					if (eventEndDateOnThisYear.afterOrSameDay(itrDate) &&
						eventDateOnThisYear.beforeOrSameDay(boundDate)) {
						return true;
					}
				}
			} 
		}
		return false;
	}
	
	// The max date must be inferior or equal to the askedEndDate
	// But is is not considered as end date for the searching period
	public PHOGregorianCalendar getMinDateForEndDate(PHOGregorianCalendar askedEndDate) {
		PHOGregorianCalendar eventEndDate = null;
		if (getRrule() != null) {
			if (getBoundDate() != null) {
				eventEndDate = getBoundDate();
			} else {
				eventEndDate = askedEndDate;
			}
		} else {
			if (endDate != null) {
				eventEndDate = endDate;
			} else {
				eventEndDate = new PHOGregorianCalendar();
				// Fixed instant used as the end of a one-off event with no end date.
				eventEndDate.setTimeInMillis(1999999999000L);
			}
		}
		if (eventEndDate.after(askedEndDate)) {
			return (PHOGregorianCalendar)askedEndDate.clone();
		} else {
			return (PHOGregorianCalendar)eventEndDate.clone();
		}
	}
	
	// The returned date is never before the askedStartDate
	public PHOGregorianCalendar getMaxDateForStartDate(PHOGregorianCalendar askedStartDate) {
		if (startDate.before(askedStartDate)) {
			return (PHOGregorianCalendar)askedStartDate.clone();
		} else {
			return (PHOGregorianCalendar)startDate.clone();
		}
	}
	
	/**
	 * Hours as a fraction, e.g. 14:30 gives 14.5. An explicit startMinute takes precedence over
	 * the dates. A one-off event that starts on an earlier day starts at 0.
	 */
	public Float getStartTimeforDate(PHOGregorianCalendar asked) {
		 if (startMinute != null) {
			return startMinute / 60.0f;
		} else {
			if (getRrule() == null) {
				if (startDate.isSameDay(asked)) {
					return startDate.get(GregorianCalendar.HOUR_OF_DAY) + startDate.get(GregorianCalendar.MINUTE)/ 60.0f;
				} else {
					return 0.0f;
				}
			} else {
				return getTimeForRecurrenceEvent(asked, START_DATE_ASKED);
			}
		}
	}
	
	/**
	 * Same hour scale as the start. A one-off event without endDate gives null, and one that ends
	 * on a later day gives 24.
	 */
	public Float getEndTimeforDate(PHOGregorianCalendar asked) {
		if (endMinute != null) {
			return endMinute / 60.0f;
		} else {
			if (getRrule() == null) {
				if (endDate != null) {
					if (endDate.isSameDay(asked)) {
						return endDate.get(GregorianCalendar.HOUR_OF_DAY) + endDate.get(GregorianCalendar.MINUTE)/ 60.0f;
					} else {
						return 24.0f;
					}
				} else {
					return null;
				}
			} else {
				return getTimeForRecurrenceEvent(asked, END_DATE_ASKED);
			}
		}
	}
	
	/**
	 * fieldAsked is START_DATE_ASKED or END_DATE_ASKED. Returns null when no branch matches, e.g.
	 * a monthly rule whose BYDAY has no week number.
	 */
	private Float getTimeForRecurrenceEvent(PHOGregorianCalendar asked, int fieldAsked) {
		// If freq type == daily
		if (freqType == GregorianCalendar.DAY_OF_MONTH) {
			// interval is defined
			if (interval != null) {
				// number of days since event begin
				int daysBtwEventAndAsk = startDate.intervalTo(Calendar.DAY_OF_MONTH, asked);
				// if modulo is null is interval => asked date correspond
				// because the event has been verified just before
				if (daysBtwEventAndAsk % interval == 0) {
					if (fieldAsked == START_DATE_ASKED) {
						return startDate.get(GregorianCalendar.HOUR_OF_DAY) + startDate.get(GregorianCalendar.MINUTE)/ 60.0f;
					} else {
						// An occurrence lasting a day or more runs on past midnight of its first
						// day.
						if (durationInField(Calendar.DAY_OF_MONTH, true) != 0) {
							return 24.0f;
						} else {
							return getOccurrenceEndTime();
						}
					}
				// modulo is different of interval => there are
				// more days displayed
				// so we verify if we are at the end of the event or not
				} else {
					// Last day of the occurrence
					if (daysBtwEventAndAsk % interval == (durationInField(Calendar.DAY_OF_MONTH, true))) {
						if (fieldAsked == START_DATE_ASKED) {
							return 0.0f;
						} else {
							return getOccurrenceEndTime();
						}
					} else {
						if (fieldAsked == START_DATE_ASKED) {
							return 0.0f;
						} else {
							return 24.0f;
						}
					}
				}
			}
		} else if (freqType == GregorianCalendar.WEEK_OF_YEAR) {
			if (fieldAsked == START_DATE_ASKED) {
				if (repeatDays.contains(asked.get(Calendar.DAY_OF_WEEK))) {
					return startDate.get(GregorianCalendar.HOUR_OF_DAY) + startDate.get(GregorianCalendar.MINUTE)/ 60.0f;
				} else {
					return 0.0f;
				}
			} else {
				int startDay = asked.get(Calendar.DAY_OF_WEEK);
				if (durationInSec != null) {
					// Walk back from the asked day to the weekday the occurrence began on.
					// Example: 90000 s gives ceil(1.04)=2 days, a shift of 1. Asked Tuesday (3):
					// ((3-1)+6)%7=1, +1 gives 2, Monday. The +6 and ++ keep the result in 1..7.
					int durationInDays = (int)Math.ceil(((float)durationInSec/86400)); 
					durationInDays = (durationInDays-1) % 7;
					startDay = (((startDay) - durationInDays) + 6) % 7;
					startDay++;
				}
				if (!repeatDays.contains(startDay)) {
					return 24.0f;
				} else  {
					return getOccurrenceEndTime();
				}
			}
		// Month
		} else if (freqType == GregorianCalendar.MONTH) {
			
			if (monthDayNb != null) {
				if (fieldAsked == START_DATE_ASKED) {
					if (monthDayNb.equals(asked.get(Calendar.DAY_OF_MONTH))) {
						return startDate.get(GregorianCalendar.HOUR_OF_DAY) + startDate.get(GregorianCalendar.MINUTE)/ 60.0f;
					} else {
						return 0.0f;
					}
				} else {
					Integer endDayNumber = monthDayNb + durationInField(Calendar.DAY_OF_MONTH, true);
					
					int fieldSinceStartDate = startDate.intervalTo(Calendar.MONTH, asked, false);
					int eventOccurrenceMonthNumber = asked.get(GregorianCalendar.MONTH);
					// Step back to the month in which the occurrence began, so the wrap below uses
					// that month's length.
					eventOccurrenceMonthNumber -= (fieldSinceStartDate % interval);
					
					PHOGregorianCalendar tmpCal = (PHOGregorianCalendar)asked.clone();
					tmpCal.set(GregorianCalendar.MONTH, eventOccurrenceMonthNumber);
					int maxDayInMonth = tmpCal.getActualMaximum(Calendar.DAY_OF_MONTH);
					
					if (maxDayInMonth < endDayNumber) {
						endDayNumber = endDayNumber%maxDayInMonth;
					}
					
					if (endDayNumber.equals(asked.get(Calendar.DAY_OF_MONTH))) {
						return getOccurrenceEndTime();
					} else {
						return 24.0f;
					}
				}
			}
		// Years
		} else if (freqType == GregorianCalendar.YEAR) {
			
			PHOGregorianCalendar eventOnThisYear = (PHOGregorianCalendar)startDate.clone();
			eventOnThisYear.set(Calendar.YEAR, asked.get(Calendar.YEAR));
			
			if (fieldAsked == START_DATE_ASKED) {
				if (asked.isSameDay(eventOnThisYear)) {
					return startDate.get(GregorianCalendar.HOUR_OF_DAY) + startDate.get(GregorianCalendar.MINUTE)/ 60.0f;
				} else {
					return 0.0f;
				}
			} else {
				// Same object as eventOnThisYear. That value is not read again after this point.
				PHOGregorianCalendar endEventOnThisYear = eventOnThisYear;
				endEventOnThisYear.add(Calendar.DAY_OF_MONTH, durationInField(Calendar.DAY_OF_MONTH, true));
				if (asked.isSameDay(endEventOnThisYear)) {
					return getOccurrenceEndTime();
				} else {
					return 24.0f;
				}
			}
		}
		return null;
	}
	
	/**
	 * End time of an occurrence on its last day: from endDate, else from the start and the
	 * duration; null when the event has neither.
	 */
	private Float getOccurrenceEndTime() {
		if (endDate != null) {
			return endDate.get(GregorianCalendar.HOUR_OF_DAY) + endDate.get(GregorianCalendar.MINUTE)/ 60.0f;
		} else if (durationInSec != null) {
			PHOGregorianCalendar endTime = (PHOGregorianCalendar)startDate.clone();
			endTime.add(Calendar.SECOND, durationInSec);
			return endTime.get(GregorianCalendar.HOUR_OF_DAY) + endTime.get(GregorianCalendar.MINUTE)/ 60.0f;
		}
		return null;
	}

	/**
	 * Position of day within a week starting on firstWeekday, 0..6. Example: first day MO (2), SU
	 * (1): (1-2+7)%7 = 6.
	 */
	private int getDayIndex(int firstWeekday, int day) {
		return ((day-firstWeekday) + 7) % 7;
	}
	
	/**
	 * Keyed by week position, so duplicate days keep a single entry.
	 */
	private ArrayList<Integer> sortInWeek(ArrayList<Integer> unsortedArray, int firstWeekday) {
		ArrayList<Integer> sortedDayList = new ArrayList<Integer>(unsortedArray.size());
		HashMap<Integer, Integer> daysDict = new HashMap<Integer, Integer>(unsortedArray.size());
		
		for (int i = 0; i < unsortedArray.size(); i++) {
			int day = unsortedArray.get(i);
			daysDict.put(getDayIndex(firstWeekday, day), day);
		}
		for (int i = 0; i < 7; i++) {
			Integer day = daysDict.get(i);
			if (day != null) {
				sortedDayList.add(day);
			}
		}
		return sortedDayList;
	}
	
	/**
	 * Maps RFC 5545 two-letter day codes to Calendar constants, or -1 for anything else.
	 */
	private int getDayAsInt(String dayAsString) {
		if (dayAsString.equals("SU")) {
			return GregorianCalendar.SUNDAY;
		} else if (dayAsString.equals("MO")) {
			return GregorianCalendar.MONDAY;
		} else if (dayAsString.equals("TU")) {
			return GregorianCalendar.TUESDAY;
		} else if (dayAsString.equals("WE")) {
			return GregorianCalendar.WEDNESDAY;
		} else if (dayAsString.equals("TH")) {
			return GregorianCalendar.THURSDAY;
		} else if (dayAsString.equals("FR")) {
			return GregorianCalendar.FRIDAY;
		} else if (dayAsString.equals("SA")) {
			return GregorianCalendar.SATURDAY;
		} 
		return -1;
	}
	/**
	 * The switch falls through on purpose: DAY_OF_MONTH divides by 24, 60 and 60, i.e. 86400.
	 * Example: 90000 s gives 1.04 days, floored to 1. durationInSec must be non-null.
	 */
	private Integer durationInField(int field, Boolean floorValue) {
		float durationAsFloat = (float)durationInSec;
		switch(field) {
		case Calendar.WEEK_OF_YEAR :
			durationAsFloat /= 7;
		case Calendar.DAY_OF_MONTH :
			durationAsFloat /= 24;
		case Calendar.HOUR_OF_DAY :
			durationAsFloat /= 60;
		case Calendar.MINUTE :
			durationAsFloat /= 60;
			break;
		}
		double toReturn;
		if (floorValue) {
			toReturn =  Math.floor(durationAsFloat);
		} else {
			toReturn =  Math.ceil(durationAsFloat);
		}
		return new Integer((int)toReturn);
	}
	
	public String getTimeAsStringForDay(PHOGregorianCalendar day) {
		float startTime = getStartTimeforDate(day);
		float endTime = getEndTimeforDate(day);
		
		String toReturn = null;
		
		// A span from 0 to 24 is shown as all day, like allDay itself.
		if (allDay || ((startTime == 0) && (endTime == 24))) {
			toReturn = PHOAgendaApplication.getInstance().getResources().getString(R.string.allDay);
		} else {
			int startHour = (int)Math.floor(startTime);
			// The fraction turns back into minutes, e.g. 9.75 gives 09:45; rounded, as 18:40 is 18.66666.
			int startMinute = Math.round(60 * (startTime - startHour));
			int endHour = (int)Math.floor(endTime);
			int endMinute = Math.round(60 * (endTime - endHour));
			toReturn = "De " + String.format("%02d", startHour) + ":" + String.format("%02d", startMinute) + " à ";
			toReturn += String.format("%02d", endHour) + ":" + String.format("%02d", endMinute);
		}
		
		return toReturn;
	}

	public Boolean isSimultaneousWith(PHOEvent e2, PHOGregorianCalendar day) {
		
		if (!(occursBetween(day, day)) || !(e2.occursBetween(day, day))) {
			return false;
		}
		if (this.allDay || e2.allDay) {
			return true;
		} else {
			Float thisStart = this.getStartTimeforDate(day);
			Float thisEnd = this.getEndTimeforDate(day);
			Float e2Start = e2.getStartTimeforDate(day);
			Float e2End = e2.getEndTimeforDate(day);
			
			// Touching bounds, where one ends exactly when the other starts, count as no conflict.
			if (thisStart.compareTo(e2End) >= 0) { // this is after e2 => no conflict
				return false;
			} else if (thisEnd.compareTo(e2Start) <= 0) { // this is before e2 => no conflict
				return false;
			} 
			
			// Start of this is included in e2 period
			if ((thisStart.compareTo(e2Start) >= 0) && (thisStart.compareTo(e2End) <= 0)) {
				return true;
			// End of this is included in e2 period
			} else if ((thisEnd.compareTo(e2Start) >= 0) && (thisEnd.compareTo(e2End) <= 0)) {
				return true;
			// Start of e2 is included in this period
			} else if ((e2Start.compareTo(thisStart) >= 0) && (e2Start.compareTo(thisEnd) <= 0)) {
				return true;
			// End of e2 is included in this period
			} else if ((e2End.compareTo(thisStart) >= 0) && (e2End.compareTo(thisEnd) <= 0)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Logs at error level under the "Cal" tag.
	 */
	public final void dump() {
		Log.e("Cal", "+-----------------------------------------+");
		Log.e("Cal", "+        id = " + id);
		Log.e("Cal", "+     color = " + color);
		Log.e("Cal", "+     title = " + title);
		Log.e("Cal", "+  location = " + location);
		Log.e("Cal", "+    allDay = " + allDay);
		Log.e("Cal", "+ startTime = " + startDate);
		Log.e("Cal", "+   endTime = " + endDate);
		Log.e("Cal", "+ organizer = " + organizer);
		Log.e("Cal", "+  guestwrt = " + guestsCanModify);
		Log.e("Cal", "+  \trrule = " + rrule);
		Log.e("Cal", "+  \trdate = " + rdate);
	}

}
