// A stand-in for the scale library's enums: only the constants the app uses. BodyWeight is 8 and
// the glucose types 0..3, as the app's stored rows and its reverse maps expect.
package com.velveria.pclinklibrary.constant;

public class PCLinkLibraryEnum {

	public enum MeasurementType {
		BG(1), BP(2), BodyWeight(8);

		private final int mValue;

		MeasurementType(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	public enum GenderType {
		Male, Female
	}

	public enum BloodGlucoseType {
		General(0), AC(1), PC(2), QC(3);

		private final int mValue;

		BloodGlucoseType(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	public enum IHB {
		Normal, Abnormal
	}

	public enum User {
		CurrentUser
	}
}
