/*
 * Keeps a list of received raw command arrays and renders them as comma-separated text, either
 * whole or with the first two and last two values of each array dropped. Both string methods
 * flatten every array into one comma list.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.Arrays;
import java.util.List;

public abstract class AbstractRecord {

	private List<int[]> mRawRxCmdList;

	/**
	 * 
	 * @param rawRxCmdList
	 *            list of the received raw command arrays
	 */
	public AbstractRecord(List<int[]> rawRxCmdList) {
		this.mRawRxCmdList = rawRxCmdList;
	}

	public final String convertrawRxCmdListToString() {
		StringBuilder rawRxSb = new StringBuilder();

		// A comma is added only between arrays, so the list [[1,2],[3]] becomes "1,2,3".
		for (int i = 0; i < mRawRxCmdList.size(); i++) {

			int[] rawRxCmd = mRawRxCmdList.get(i);

			if (i != mRawRxCmdList.size() - 1) {
				rawRxSb.append(convertRawRxCmdToFormatString(rawRxCmd));
				rawRxSb.append(",");
			} else {
				rawRxSb.append(convertRawRxCmdToFormatString(rawRxCmd));
			}
		}

		return rawRxSb.toString();
	}

	public final List<int[]> getRawRxCmdList() {
		return mRawRxCmdList;
	}

	public final String trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString() {

		StringBuilder sbRxCmdList = new StringBuilder("");
		for (int[] rawRxCmd : mRawRxCmdList) {

			// Skips two leading and two trailing values, so [9,9,5,6,9,9] gives "5,6,", and arrays
			// of length four or less add nothing.
			for (int i = 2; i < rawRxCmd.length - 2; i++) {
				sbRxCmdList.append(rawRxCmd[i]).append(",");
			}
		}

		// nothing collected, so there is no trailing comma to drop
		if (sbRxCmdList.length() == 0) {
			return "";
		}

		// Drops the comma left after the final value.
		return sbRxCmdList.substring(0, sbRxCmdList.length() - 1);
	}

	/**
	 * Removes brackets and spaces from Arrays.toString, so [1, 2] becomes "1,2".
	 */
	public String convertRawRxCmdToFormatString(int[] rawRxCmd) {

		// delete ['[', ']', ' ']
		return Arrays.toString(rawRxCmd).replace("[", "").replace("]", "").replaceAll(" ", "");
	}
}
