/*
 * Shared enums for the recorded-video player: playback direction, interval changes, background
 * task codes, standard time spans, command and overlay switches, and draw kinds. Three of them
 * (PlayerBackgroundTask, ExecutionStyle, PulseDrawType) turn a plain int back into a constant with
 * a static of method that returns null for unknown codes. TimeIntervalDef pairs each span with an
 * int value and maps any non-matching value to TNOSTANDARD instead of null.
 */
package com.talrevex.main;

public class PlayerStatuses {

    public enum GoToNowDef
    {
        INSIDE_INTERVAL,
        OUTSIDE_INTERVAL
    }

    public enum  IntervalDirection
    {
        FORWARD,
        BACKWARD
    }

    public enum IntervalChangeType
    {
        VALUE,
        SHRINK,
        EXPAND
    }

    public enum PlayerBackgroundTask
    {
        STOP_PLAYER,
        INITIALIZE,
        CLEAN,
        BLOCK,
        UPDATE_PROGRESS,
        SET_TIME,
        UPDATE_CMDS_STATUS,
        UPDATE_TIMESTAMP_PANEL;

        /**
         * Maps 0 to 7 onto the constants in their declared order, so of(t.ordinal()) gives back t;
         * for example of(4) is UPDATE_PROGRESS. Any other code returns null, so callers must check
         * before use.
         */
        public static PlayerBackgroundTask of(int iTask) {
            switch (iTask) {
                case 0:
                    return STOP_PLAYER;
                case 1:
                    return INITIALIZE;
                case 2:
                    return CLEAN;
                case 3:
                    return BLOCK;
                case 4:
                    return UPDATE_PROGRESS;
                case 5:
                    return SET_TIME;
                case 6:
                    return UPDATE_CMDS_STATUS;
                case 7:
                    return UPDATE_TIMESTAMP_PANEL;
            }
            return null;
        }

    }

    /**
     * Each value equals its named span in milliseconds, e.g. T2MIN is 2 × 60 × 1000 = 120000 and
     * T1WEEK is 7 × 86400000 = 604800000, which still fits in an int. TNOSTANDARD carries 0 and
     * stands for any span not in the list.
     */
    public enum TimeIntervalDef
    {
        T2MIN(120000),
        T5MIN(300000),
        T10MIN(600000),
        T15MIN(900000),
        T30MIN(1800000),
        T1HOUR(3600000),
        T3HOUR(10800000),
        T6HOUR(21600000),
        T12HOUR(43200000),
        T1DAY(86400000),
        T2DAY(172800000),
        T4DAY(345600000),
        T1WEEK(604800000),
        TNOSTANDARD(0);

        private final int mValue;

        TimeIntervalDef(int iValue)
        {
            this.mValue = iValue;
        }

        public int Value()
        {
            return mValue;
        }

        /**
         * Only an exact match returns a named span; any other value falls through to TNOSTANDARD
         * rather than null. For example 125000 gives TNOSTANDARD, and of(0) also gives
         * TNOSTANDARD, so Value() and of round-trip for every constant.
         */
        public static TimeIntervalDef of(int iValue)
        {
            switch (iValue)
            {
                case 120000:
                    return T2MIN;
                case 300000:
                    return T5MIN;
                case 600000:
                    return T10MIN;
                case 900000:
                    return T15MIN;
                case 1800000:
                    return T30MIN;
                case 3600000:
                    return T1HOUR;
                case 10800000:
                    return T3HOUR;
                case 21600000:
                    return T6HOUR;
                case 43200000:
                    return T12HOUR;
                case 86400000:
                    return T1DAY;
                case  172800000:
                    return T2DAY;
                case  345600000:
                    return T4DAY;
                case  604800000:
                    return T1WEEK;
            }
            return TNOSTANDARD;
        }

    }

    public enum ExecutionType
    {
        EXECUTE_SYNC,
        EXECUTE_ASYNC
    }

    public enum CommandsEnable
    {
        BLOCK_COMMANDS,
        ENABLE_COMMANDS
    }

    public enum CommandType
    {
        STOP,
        START
    }

    public enum PlayerOvelay
    {
        HIDE,
        SHOW
    }

    public enum AddTimeMode
    {
        NONE,
        ADD
    }

    public enum ExecutionStyle
    {
        NORMAL,
        SOFT;
        /**
         * Only 0 and 1 are valid; any other code returns null.
         */
        public static ExecutionStyle of(int iStyle){
            switch (iStyle)
            {
                case 0:
                    return NORMAL;
                case 1:
                    return SOFT;
                default:
                    return null;
            }
        }
    }

    public enum PulseDrawType
    {
        INITIAL_STATE,
        NEXT_FRAME,
        VIDEO_FRAME;

        /**
         * Codes 0, 1 and 2 map in declared order; anything else returns null.
         */
        public static PulseDrawType of(int iType){
            switch (iType)
            {
                case 0:
                    return INITIAL_STATE;
                case 1:
                    return NEXT_FRAME;
                case 2:
                    return VIDEO_FRAME;
                default:
                    return null;
            }

        }
    }

}
