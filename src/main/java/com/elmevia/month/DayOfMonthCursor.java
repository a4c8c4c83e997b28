/*
 * Extends MonthDisplayHelper's grid of a month, split into weeks from the given start day, with
 * one selected row and column. The selection is set from a day of the month or from a cell.
 * getDateAt turns any cell into a calendar day, including the cells that belong to the
 * neighbouring months.
 */
package com.elmevia.month;

import java.util.Calendar;

import android.util.MonthDisplayHelper;

import com.elmevia.timeutil.PHOGregorianCalendar;

/**
 * The month grid PHOMonthView draws, with one selected cell.
 */
public class DayOfMonthCursor extends MonthDisplayHelper {
	/**
	 * Row and column of the selected cell in the grid. They are not checked against the grid's
	 * size.
	 */
	private int mSelectedRow;
	private int mSelectedColumn;

	public DayOfMonthCursor(int year, int month, int dayOfMonth, int weekStartDay) {
		super(year, month, weekStartDay);
		// The super constructor has already laid out the grid, so getRowOf and getColumnOf can
		// place the day.
		setSelectedDayOfMonth(dayOfMonth);
	}

	public int getSelectedRow() {
		return mSelectedRow;
	}

	public int getSelectedColumn() {
		return mSelectedColumn;
	}

	/**
	 * Takes the cell as given, so a cell outside the current month can be selected.
	 */
	public void setSelectedRowColumn(int row, int col) {
		mSelectedRow = row;
		mSelectedColumn = col;
	}

	public void setSelectedDayOfMonth(int dayOfMonth) {
		mSelectedRow = getRowOf(dayOfMonth);
		mSelectedColumn = getColumnOf(dayOfMonth);
	}

	public boolean isSelected(int row, int column) {
		return mSelectedRow == row && mSelectedColumn == column;
	}

	/**
	 * The day of the cell at midnight; cells outside the month give days of the previous
	 * (first row) or next month.
	 */
	public PHOGregorianCalendar getDateAt(int row, int column) {
		PHOGregorianCalendar date = new PHOGregorianCalendar();
		// clear zeroes every field, including the time fields, so the day returned is at midnight.
		date.clear();
		// Starting from day 1 keeps the month change below from clamping. A 31st would move to the
		// 30th or 28th.
		date.set(getYear(), getMonth(), 1);
		if (!isWithinCurrentMonth(row, column)) {
			// Only the first row can hold days of the previous month. Any other out-of-month cell
			// is in the last rows, so it belongs to the next month. Example: for a month starting
			// on a Wednesday with Monday as week start, row 0, column 0 moves back one month and
			// gets that month's last Monday.
			date.add(Calendar.MONTH, row == 0 ? -1 : 1);
		}
		date.set(Calendar.DAY_OF_MONTH, getDayAt(row, column));
		return date;
	}
}
