/*
 * Collects the enums the timeline views share: GUI update kinds, edit state, oldest-data markers,
 * interval button tags, block colors and touch indicator state. Each of() maps an int back to its
 * constant and returns null for any other value.
 */
package com.talrevex.main.TimeLine;

public class TimelineActionDef {
	public enum TimelineGUIAction {
		UPDATE_TIMETRACKING, UPDATE_TIME_LABELS, UPDATE_TIMEMARKER_MOVE;

		public static TimelineGUIAction of(int value) {
			switch (value) {
			case 0:
				return TimelineGUIAction.UPDATE_TIMETRACKING;
			case 1:
				return TimelineGUIAction.UPDATE_TIME_LABELS;
			case 2:
				return TimelineGUIAction.UPDATE_TIMEMARKER_MOVE;
			}
			return null;
		}
	}

	 public enum EditingState {
		 OFF_EDIT,
	     IN_EDIT;
	    }
	 
	public enum OldestDataRef {
		/**
		 * These values are negative so they never clash with a real column index, which is 0 or
		 * more, in TimeLineTracking.mOldestDataIndex.
		 */
		BEFORE_INTERVAL(-1), AFTER_INTERVAL(-2);
		private final int mValue;

		private OldestDataRef(int value) {
			this.mValue = value;
		}

		public int Value() {
			return this.mValue;
		}

		public static OldestDataRef of(int value) {
			switch (value) {
			case -1:
				return OldestDataRef.BEFORE_INTERVAL;
			case -2:
				return OldestDataRef.AFTER_INTERVAL;
			}
			return null;
		}

	}

	public enum ChangeIntervalButtonsTag {
		BUTTON_INTERVAL_BACK(1), BUTTON_INTERVAL_FORWARD(2);
		private final int mValue;

		private ChangeIntervalButtonsTag(int value) {
			this.mValue = value;
		}

		public int Value() {
			return this.mValue;
		}

		public static ChangeIntervalButtonsTag of(int value) {
			switch (value) {
			case 1:
				return ChangeIntervalButtonsTag.BUTTON_INTERVAL_BACK;
			case 2:
				return ChangeIntervalButtonsTag.BUTTON_INTERVAL_FORWARD;
			}
			return null;
		}

	}

	public enum BlockActionDefColor {
		/**
		 * Chosen per column by TimeLineTracking.Draw. Its SetPaintColor has no case for
		 * IDLE_COLOR.
		 */
		IDLE_COLOR, EVENT_COLOR, CONTINUOS_COLOR, DELETED_LIGHT_COLOR, DELETED_COLOR;
	}

	public enum TouchIndicatorState {
		HIDE_INDICATOR, SHOW_INDICATOR;
	}

}
