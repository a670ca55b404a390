package model2_1;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Model class for setting and maintaing a hierarchy reference level.
 */
public class IGDAge {
	private double age;
	private int refUnitID;
	/**
	 * Defaults apply only to the single-age constructor; the full constructor overwrites both.
	 */
	private int refPercent=100;
	private AgeConfidence confidence=AgeConfidence.CONFIDENT;
	
	public IGDAge(int refUnitID, int refPercent, double age, AgeConfidence conf) {
		this.refUnitID=refUnitID;
		this.refPercent=refPercent;
		this.age=age;
		confidence=conf;
	}
	
	public IGDAge(double age) {
		this.age=age;
	}

	IGDAge(IGDAge rhs) {
		age=rhs.age;
		refUnitID=rhs.refUnitID;
		refPercent=rhs.refPercent;
		confidence=rhs.confidence;
	}
	
	/**
	 * Return the age of this reference which has been previously calculated.
	 * @return
	 */
	public double getAge() {
		// A negative age marks a reference whose age has not been recalculated since setRef
		// changed it.
		assert this.age >= 0;
		return age;
	}
	
	void setAge(double age) {
		// A directly set age is only expected when there is no reference unit.
		assert refUnitID <= 0;
		this.age=age;
	}
	
	/**
	 * Set the reference to a particular unit.
	 * The reference must be within the hierarchy scheme which uses this,
	 * otherwise the calculation will fail.
	 * @param unitID
	 */
	void setRef(int unitID)
	{
		assert unitID >= 0;
		// With assertions off, a negative unit is clamped to 0, meaning no reference.
		if(unitID < 0)
			unitID=0;
		// Changing the reference invalidates the cached age, which is set to -1 until calcAge
		// runs.
		if(refUnitID != unitID) {
			age=-1d;
			refUnitID=unitID;
		}
	}
	
	/**
	 * Set the percentage, limited to the range 0 to 100.
	 */
	void setPercent(int percent) {
		if(percent < 0)
			percent=0;
		else if(percent > 100)
			percent=100;
		refPercent=percent;
	}
	
	public int getPercent() {
		return refPercent;
	}
	
	public int getRefID() {
		return refUnitID;
	}
	
	public AgeConfidence getConfidence() {
		return confidence;
	}
	
	public void setConfidence(AgeConfidence confidence) {
		this.confidence = confidence;
	}
	
	/**
	 * Calculate the age which is defined by the reference unit, % in that unit, 
	 * and the parent scheme hierarchy.
	 * The ages must have been calculated going up the hierarchy (i.e. the reference level has been calculated).
	 * @param parentScheme
	 * @param thisScheme
	 * @throws SQLException database error
	 */
	public void calcAge(IGDScheme parentScheme, IGDScheme thisScheme) throws SQLException {
		assert refUnitID >= 0;
		// A reference of 0 means the age is set directly and nothing is calculated.
		if(refUnitID > 0) {
			// Look for the reference unit in the parent scheme first, then in this scheme
			assert parentScheme.getIGDType() == 3 
					|| parentScheme.getIGDType() == 10;
			IGDUnit unit = parentScheme.findUnit(refUnitID);
			// The parent scheme takes priority; this scheme is only searched when the unit is not
			// in the parent.
			if(unit == null) {
				unit = thisScheme.findUnit(refUnitID);
				if(unit == null)
					throw new IllegalStateException("IGDAge reference unit not in own or parent scheme");
			}
			calcAge(unit);
		}
	}
	
	public void calcAge(IGDUnitClass ref) {
		// The reference unit must match refUnitID when its ID is known.
		if(ref instanceof IGDUnitBase && ((IGDUnitBase)ref).getUnitID() != refUnitID)
			throw new IllegalStateException();
		age=ref.getUage();
		// Interpolates from the upper age toward the lower age by the percentage. Example: upper
		// age 100, lower age 200, 75% gives 100 + 100*0.75 = 175.
		age+=(ref.getLage()-ref.getUage())*(refPercent > 0 ? (refPercent/100d) : 0d);
	}

	public void calcAge(List<IGDUnitBase> scheme) {
		assert refUnitID >= 0;
		if(refUnitID > 0) {
			// An unknown reference leaves age unchanged and raises no error.
			for(IGDUnitBase base : scheme)
				if(base.getUnitID() == refUnitID) {
					calcAge(base);
					return;
				}
		}
	}

	/**
	 * Get the parameter part of an SQL insert statement for this unit reference.
	 * @param prefix the column field name prefix which is used eg "ref"
	 * @return SQL part eg "refunit_ref=3,refunit_val=75,refage=300,refconf=..."
	 */
	public String getSQLInsert(String prefix) {
		// Without a reference unit both the unit and percent columns are written as NULL, so the
		// percent is not saved.
		return 
				prefix+"unit_ref="+(refUnitID > 0 ? refUnitID : "NULL")
				+","+prefix+"unit_val="+(refUnitID > 0 ? refPercent : "NULL")
+","+prefix+"age="+age
+","+prefix+"conf="+confidence.getDBint();
	}
	
	/**
	 * Get the field part of an SQL insert statement for this unit reference.
	 * @param prefix the column field name prefix which is used eg "ref"
	 * @return SQL field keyword part eg "refunit_ref,refunit_val,refage,refconf"
	 */
	public static String sqlFieldString(String prefix) {
		return 
				prefix+"unit_ref,"+prefix+"unit_val,"+prefix+"age,"+prefix+"conf";
	}
	
	/**
	 * Get the value part of an SQL insert statement for this unit reference.
	 * @return SQL value part eg "3,75,300,..."
	 */
	public String sqlValueString() {
		return 
				(refUnitID > 0 ? refUnitID : "NULL")
				+","+(refUnitID > 0 ? refPercent : "NULL")
+","+age
+","+confidence.getDBint();
	}
	
	/**
	 * Parse this from a result set with appropriate prefixed field names.
	 * @param rs The result set containing this
	 * @param prefix The prefix attached to each column field eg "ref"
	 * @return the parsed age reference
	 * @throws SQLException
	 */
	static IGDAge parseRS(ResultSet rs, String prefix) throws SQLException {
			// A NULL column reads as 0 through getInt, which restores "no reference" for
			// refunit_ref.
			int refUnitID = rs.getInt(prefix+"unit_ref");
			int refPercent = rs.getInt(prefix+"unit_val");
			double age = rs.getDouble(prefix+"age");
			AgeConfidence confidence = AgeConfidence.getConfidence(rs.getInt(prefix+"conf"));
			return new IGDAge(refUnitID, refPercent, age, confidence);
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof IGDAge) {
			IGDAge comp = (IGDAge)o;
			// Ages within 0.0001 count as equal; hashCode is not overridden alongside this.
			return 
					Math.abs(age-comp.age)<0.0001
					&& refUnitID == comp.refUnitID 
					&& refPercent == comp.refPercent
					&& confidence == comp.confidence;
	}

		return false;
	}
}
