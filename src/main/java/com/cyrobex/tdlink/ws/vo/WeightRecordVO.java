/*
 * Holds one record's weight and BMI as doubles, added to the fields inherited from
 * MedicalRecordVO.
 */
package com.cyrobex.tdlink.ws.vo;

public class WeightRecordVO extends MedicalRecordVO {

	private double mWeight;

	private double mBMI;


	public double getBMI() {
		return mBMI;
	}// getBMI()

	public double getWeight() {
		return mWeight;
	}// getWeight()
	
	public void setBMI(double bmi) {
		this.mBMI = bmi;
	}// setBMI(double)

	public void setWeight(double weight) {
		this.mWeight = weight;
	}// setWeight(double)
}// WeightRecordVO
