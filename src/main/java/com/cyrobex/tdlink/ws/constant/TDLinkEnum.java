/*
 * Groups the app's enums as nested types. Four of them, UploadStatusEnum, NoteCategory, ScaleDay
 * and WeightScaleDay, carry a fixed value that is set once in the constructor and read through
 * getValue.
 */
package com.cyrobex.tdlink.ws.constant;

public class TDLinkEnum {

    public enum SlotType {
        All,
        Gen,
        AC,
        PC
    }


    public enum TargetSettingType {
        BG,
        BP,
        Weight,
    }

    public enum WeightUnit {
        kg,
        lb
    }

    public enum GlucoseUnit {
        mgdL,
        mmolL
    }

    public enum PressureUnit {
        mmHg,
        Kpa
    }

    public enum Alignment {
        Left,
        Center,
        Right
    }

    public enum PressureType {
        Sys,
        Dia,
        Pulse
    }

    public enum ImportStatus {
        ImportSuccess,
        NoNeedImport,
        ImportFail
    }

    /**
     * Maps server reply codes to names. The thirteen codes are distinct strings, so a search over
     * values() that compares getValue with equals finds at most one match; for example, "4008"
     * gives DecryptionFail, and a code not listed matches nothing.
     */
    public enum UploadStatusEnum {
        Successful("200"),
        NoMappingAccount("2002"),
        AlreadyExistRecord("2003"),
        MeasureDateFormatInvaild("2004"),
        RecordContentFormatError("400"),
        RecordContentFail("4001"),
        DataTypeInvaild("4004"),
        ParsingContentFail("4005"),
        ParamsEmpty("4006"),
        NeedParams("4007"),
        DecryptionFail("4008"),
        OtherError("4010"),
        ServerFail("500");

        private final String mValue;

        UploadStatusEnum(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    public enum UploadParamErrorCode {
        UnknownURL,
        InvalidURL,
        NoError,
        NoInternet,
        NoUploadRecord
    }

    /**
     * For every constant, getValue is the ordinal plus one, so Diet is ordinal 0 but value 1, and
     * the ordinal and the value cannot be swapped when a category is stored or read.
     */
    public enum NoteCategory {
        Diet(1),
        Exercise(2),
        InsulinAndPill(3),
        Medication(4),
        Other(5);

        private final int mValue;

        NoteCategory(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum ScaleDay {
        Seven(7),
        Foruteen(14),
        Thirdty(30);

        private final int mValue;

        ScaleDay(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Spans in days that count each month as 30 days, so Year covers 360 days, five fewer than a
     * common calendar year.
     */
    public enum WeightScaleDay {
        Seven(7),
        Thirdty(30),
        SixMonth(180), // 6 * 30
        Year(360); // 12 * 30

        private final int mValue;

        WeightScaleDay(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }


    public enum LeavePageState {
        Back,
        Tab,
        CurrentTab
    }

    public enum ShareBtnResult {
        Facebook,
        Email,
        Cancel
    }
}
